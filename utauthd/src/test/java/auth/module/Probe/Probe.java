/*
 * A test authentication module whose options decide everything. With "claim", isMyTokenType
 * answers every token with a client named probe.1, whose connReq asks the access control to
 * connect. With anything else, it returns null and leaves the token unclaimed.
 * getAuthenticationObject is the static factory that takes the module name and its options string.
 */
package auth.module.Probe;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;

import java.util.Hashtable;

/**
 * Test module: claims inserts when its options say "claim".
 */
public class Probe implements Authentication {
    private String name;
    private boolean claim;

    public Probe(String name, String options) {
	this.name = name;
	// Only the exact string "claim" turns claiming on; options must not be null, or equals throws.
	this.claim = options.equals("claim");
    }

    static public Authentication getAuthenticationObject(String name,
							 String options) {
	return new Probe(name, options);
    }

    public void fini() {
    }

    public String getName() {
	return name;
    }

    public String getVersion() {
	return "test";
    }

    public AuthenticationClient isMyTokenType(Hashtable attrib,
					      final AccessControl access) {
	if (!claim)
	    return null;
	return new AuthenticationClient() {
	    public String getModuleName() { return name; }
	    public String getLocalName() { return "probe.1"; }
	    public String getGlobalName() { return "probe.1"; }
	    public boolean connReq(Hashtable t) { return access.connect(null); }
	    public boolean message(String c, Hashtable t) { return true; }
	    public String getSessionManagerId() { return null; }
	    public String getServiceInitCommand() { return null; }
	};
    }
}
