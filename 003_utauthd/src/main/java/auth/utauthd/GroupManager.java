package auth.utauthd;

/**
 * Finds where the primary terminal of a multihead group is connected.
 */
public class GroupManager {
    private GroupManager() {}

    /**
     * @return the address of the server that holds the primary, or null
     *	       when none is known
     */
    public static String findPrimary(String primaryId, String terminalIPA) {
	return (null);
    }
}
