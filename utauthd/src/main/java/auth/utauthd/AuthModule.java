package auth.utauthd;

import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The loaded authentication modules, in their configured order.
 */
public class AuthModule {
    /**
     * The order of load calls is the order in which select offers each token.
     */
    static Vector modules = new Vector();

    private AuthModule() {}

    /**
     * Load module name, class auth.module.<name>.<name>, through its
     * static getAuthenticationObject(name, options).
     */
    public static void load(String name, String options) throws Exception {
	// For example, name foo loads class auth.module.foo.foo. Any failure to find or call the
	// method reaches the caller.
	Class c = Class.forName("auth.module." + name + "." + name);
	Method m = c.getMethod("getAuthenticationObject",
			       new Class[] {String.class, String.class});
	// The method is static, so invoke gets null as its target.
	Authentication a = (Authentication)
	    m.invoke(null, new Object[] {name, options});
	modules.addElement(a);
	Log.notice("module " + a.getName() + " " + a.getVersion() + " loaded");
    }

    /**
     * Offer the token event to each module in turn; the first client wins.
     *
     * @return the client, or null when no module claims the token
     */
    public static AuthenticationClient select(Hashtable params, AuthRecord ar) {
	for (int i = 0; i < modules.size(); i++) {
	    Authentication a = (Authentication) modules.elementAt(i);
	    // A module claims the token by returning a client, and later modules are not asked.
	    AuthenticationClient client = a.isMyTokenType(params, ar);
	    if (client != null) {
		Log.debug("AuthModule.select: " + a.getName() + " claims");
		return (client);
	    }
	}
	return (null);
    }
}
