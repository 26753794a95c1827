package auth.utauthd;

/**
 * Questions to the session manager at Configuration.sessionHost:sessionPort.
 */
public class SessionManager {
    private SessionManager() {}

    /**
     * @return the token's session id while the session manager holds
     *	       that session, else null
     */
    public static SessionId readActiveSessionId(String tokenName) {
	// Same host:port form as Session uses, so the id equals the one a Session for this token
	// makes.
	Session s = new Session(tokenName, Configuration.sessionHost + ":"
				+ Configuration.sessionPort);
	// A failure or non-OK answer counts as no active session.
	if (Session.request(Configuration.sessionHost,
			    Configuration.sessionPort,
			    "active " + s.sessionId) == null) {
	    return (null);
	}
	return (s.sessionId);
    }
}
