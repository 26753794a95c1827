package auth.utauthd;

import auth.protocol.Protocol;
import auth.sdk.Log;

import java.net.InetAddress;

/**
 * Finds where the primary terminal of a multihead group is connected:
 * asks each peer utauthd of the setting peers (host:controlPort) on its
 * control port.
 */
public class GroupManager {
    private GroupManager() {}

    /**
     * @return the address of the first peer that holds the primary, or
     *	       null when none does or group management is off
     */
    public static String findPrimary(String primaryId, String terminalIPA) {
	if (!Configuration.enableGroupManager)
	    return (null);
	Log.debug("GroupManager: find " + primaryId + " for " + terminalIPA);
	for (int i = 0; i < Configuration.peers.size(); i++) {
	    String peer = (String) Configuration.peers.elementAt(i);
	    try {
		// An entry without a colon makes substring throw; that is logged and the next peer asked.
		int colon = peer.lastIndexOf(':');
		// Resolved, so the address returned is numeric, not the configured name.
		String addr = InetAddress.getByName(peer.substring(0, colon))
		    .getHostAddress();
		String answer = Session.request(addr,
		    Integer.parseInt(peer.substring(colon + 1)),
		    "gotTerminal " + primaryId);
		// Peers are asked in setting order; unreachable or non-OK peers are skipped.
		if (answer != null
		    && "1".equals(Protocol.parse(answer).get("result")))
		    return (addr);
	    } catch (Exception e) {
		Log.notice("GroupManager: " + peer + ": " + e);
	    }
	}
	return (null);
    }
}
