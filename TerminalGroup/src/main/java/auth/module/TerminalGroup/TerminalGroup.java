/*
 * Authentication module for terminal groups: on an insert event from a terminal that is not its
 * group's primary, it creates a client, records the terminal as a secondary of the primary, and,
 * when that does not report the primary as local, either redirects the terminal to the host
 * returned by the group manager or marks the client as orphaned. Created clients are kept by local
 * name until fini closes them.
 */
package auth.module.TerminalGroup;

import auth.sdk.AccessControl;
import auth.sdk.Authentication;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.utauthd.GroupManager;

import java.util.Enumeration;
import java.util.Hashtable;

public class TerminalGroup implements Authentication {
    static private String version = "@(#) TerminalGroup.java 1.5@(#)";
    static private String name = "TerminalGroup";
    private String instanceName;
    /**
     * Maps each client's local name to its client; filled by isMyTokenType and emptied by fini.
     */
    private Hashtable clients = new Hashtable(4);

    public TerminalGroup() {
        super();
    }

    public TerminalGroup(String name, String options) {

	this();
	this.instanceName = name;
    }

    public void fini() {
	String	name;
	TerminalGroupClient	client;

	for (Enumeration e = clients.keys(); e.hasMoreElements();) {
	    name = (String) e.nextElement();
	    client = (TerminalGroupClient) clients.get(name);
	    // Each client is closed before its entry is dropped from the table.
	    client.close();
	    clients.remove(name);
	}
    }

    static public Authentication getAuthenticationObject(String name,
					     String options) {
	return new TerminalGroup(name, options);
    }

    public String getName() {
	return instanceName;
    }

    public String getVersion() {
	// A version of %A% is overwritten with Development, so later calls return that value directly.
	if (version.equals("%A%"))
	    version = "Development";
	return version;
    }

    public AuthenticationClient isMyTokenType(Hashtable attrib, AccessControl access) {
	// Returning null declines the token, as every early exit below does.
	if ( ! access.isGroupManagerEnabled()) {
	    return null;
	}
	TerminalGroupClient client;
	Hashtable message = new Hashtable();
	String event = (String) attrib.get("event");
	String cause = (String) attrib.get("cause");
	String ipa = (String) attrib.get("terminalIPA");
	String type = (String) attrib.get("type");
	String tid = null;
	if (type == null) { type = "noType"; }
	tid = (String) attrib.get("id");
	Log.debug("TerminalGroup: isMyTokenType: tid="+tid);
	String id = access.getTerminalId();
	if (id == null) {
	    return null;
	}
	Log.debug("TerminalGroup: isMyTokenType: id="+id);

	// The event attribute must be present; only insert continues.
	if ( ! event.equals("insert"))
	    return null;
	String primary = access.getPrimaryId();
	if (primary == null) {
	    return null;
	}
	// When this terminal is itself the primary, the attribute map is marked for the caller and no
	// client is made.
	if (primary.equals(id)) {
	    attrib.put("isTerminalGroupPrimary", "true");
	    return(null);
	}

	client = new TerminalGroupClient(access, this, id, primary);
	if (client == null) {
	    Log.notice("TerminalGroup: could not instantiate client");
	    return(null);
	}

	clients.put(client.getLocalName(), client);
	Log.debug(instanceName + ": accept " + id);
	boolean islocal=false;
	try {
					islocal = access.addSecondary(primary, id);
	} catch (Exception e) {
	    Log.notice("TerminalGroup::isMyTokenType: " + e.getMessage());
		access.disconnect("destroy");
	}
	
	if (islocal == false) { // Check for remote primary
            String where = GroupManager.findPrimary(primary, ipa);
	    Log.notice("findTerminal "+id+": "+where);
	    // A null or empty result means no primary host was found, so the client is marked orphaned
	    // instead of redirected.
	    if ((where != null) && (where.length() != 0)) {
		client.isRedir();
				message.put("authipa", where);
				// without an auth port the redirect names the host alone
				if (access.getAuthPort() != null)
				    message.put("authport", access.getAuthPort().toString());
				message.put("realType", type);

				message.put("realId", tid);
				access.cleanUpOnRedirect();
		access.send("redirectInf", message);
	    } else {
		client.isOrphan();
	    }
	}


	// Same key as the earlier put, so the entry is simply replaced with the same client.
	clients.put(client.getLocalName(), client);
	Log.debug(instanceName + ": accept " + type + "." + id);
	return(client);
    }

    static private void usage(String args) {
	System.exit(1);
    }
}
