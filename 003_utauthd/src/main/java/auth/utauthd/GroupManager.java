package auth.utauthd;

import auth.protocol.Protocol;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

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
		int colon = peer.lastIndexOf(':');
		InetAddress addr =
		    InetAddress.getByName(peer.substring(0, colon));
		Socket s = new Socket(addr,
		    Integer.parseInt(peer.substring(colon + 1)));
		try {
		    s.getOutputStream().write(("gotTerminal " + primaryId
					       + "\n").getBytes("8859_1"));
		    Hashtable answer = Protocol.parse(new BufferedReader(
			new InputStreamReader(s.getInputStream(), "8859_1"))
			.readLine());
		    if ("1".equals(answer.get("result")))
			return (addr.getHostAddress());
		} finally {
		    s.close();
		}
	    } catch (Exception e) {
		Log.notice("GroupManager: " + peer + ": " + e);
	    }
	}
	return (null);
    }
}
