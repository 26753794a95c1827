package auth.sdk;

import java.util.Hashtable;

/**
 * The client a module gives for a token it claimed; utauthd hands it
 * the terminal's messages and asks it where and how to start the session.
 */
public interface AuthenticationClient {
    String getModuleName();

    String getLocalName();

    String getGlobalName();

    /**
     * Returns whether the connection went ahead; TerminalGroup's client returns true without
     * connecting once redirected or orphaned.
     */
    boolean connReq(Hashtable params);

    /**
     * Returns false when the client is done with the terminal's record.
     */
    boolean message(String command, Hashtable params);

    /**
     * "host:port" of the session manager the session lives in.
     */
    String getSessionManagerId();

    String getServiceInitCommand();
}
