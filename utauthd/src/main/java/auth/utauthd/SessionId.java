package auth.utauthd;

/**
 * The id of a session in the session manager.
 */
public class SessionId {
    /**
     * Returned unchanged by toString and sent in request lines as is.
     */
    private String id;

    public SessionId(String id) {
	this.id = id;
    }

    public String toString() {
	return (id);
    }
}
