/*
 * Module that gives a client for each insert event. utauthd calls the static
 * getAuthenticationObject, then isMyTokenType for each event. Each returned Client serves one
 * token through the AccessControl it was given: it connects the token on connReq and stays until a
 * discReq command or a remove event.
 */
package auth.module.Example;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;

import java.util.Hashtable;

/**
 * The SDK's example module: it claims every inserted token and
 * connects it to a session of the default service type.
 */
public class Example implements Authentication {
    private String name;

    public Example(String name, String options) {
	this.name = name;
    }

    static public Authentication getAuthenticationObject(String name,
							 String options) {
	return new Example(name, options);
    }

    public void fini() {
    }

    public String getName() {
	return name;
    }

    public String getVersion() {
	return "1.0";
    }

    public AuthenticationClient isMyTokenType(Hashtable attrib,
					      AccessControl access) {
	if (!"insert".equals(attrib.get("event")))
	    return null;
	// Type pseudo with id mh8s gives the token pseudo.mh8s.
	return new Client(access, attrib.get("type") + "." + attrib.get("id"));
    }

    class Client implements AuthenticationClient {
	private AccessControl access;
	private String token;

	Client(AccessControl access, String token) {
	    this.access = access;
	    this.token = token;
	}

	public String getModuleName() {
	    return name;
	}

	public String getLocalName() {
	    return token;
	}

	public String getGlobalName() {
	    return access.mapModuleToGlobalName(token);
	}

	public boolean connReq(Hashtable params) {
	    return access.connect(token);
	}

	public boolean message(String command, Hashtable params) {
	    // a removed token or a disconnect request ends the connection
	    if (command.equals("discReq") || "remove".equals(params.get("event"))) {
		// The command itself is passed on: discReq, or whatever command arrived with the remove
		// event.
		access.disconnect(command);
		return false;
	    }
	    return true;
	}

	public String getSessionManagerId() {
	    return access.getDefaultSessionHost() + ":"
		+ access.getDefaultSessionPort();
	}

	public String getServiceInitCommand() {
	    // Unlike getSessionManagerId, which is built from the default host and port, this asks
	    // AccessControl for the default service's start command.
	    return access.getServiceStartCommand(AccessControl.DEFAULT);
	}
    }
}
