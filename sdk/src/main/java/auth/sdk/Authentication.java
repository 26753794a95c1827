package auth.sdk;

import java.util.Hashtable;

/**
 * An authentication module.  utauthd loads each module by its class's
 * static getAuthenticationObject(String name, String options) and offers
 * it every token event; a module claims one by returning a client.
 */
public interface Authentication {
    void fini();

    String getName();

    String getVersion();

    /**
     * Returning null declines the event; a client claims it.
     */
    AuthenticationClient isMyTokenType(Hashtable attrib, AccessControl access);
}
