package auth.admin;

import auth.sdk.Log;
import auth.sdk.LogicalToken;
import auth.sdk.RawToken;
import auth.utauthd.AuthRecord;
import auth.utauthd.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The administration data: policy, terminal groups and token names,
 * read from the properties file that the setting adminFileName names:
 *
 *   multihead=true|false		the policy
 *   group.<id>=<terminal ids>		a multihead group, in slot order
 *   primary.<id>=<terminal id>		the group's primary
 *   data.<id>=<text>			the group's private data
 *   token.<raw token>=<logical token>
 *
 * The file is read again when it changes, and the terminals are then
 * synced to its groups.  getAdmin() is null while no administration
 * data is configured.
 */
public class Admin {
    private static Admin admin = null;
    private static String lastRead = null;	// file name and its time

    private boolean multihead;
    private Hashtable ptIdToGrpMap = new Hashtable();	// member -> primary
    private Hashtable grpMap = new Hashtable();	// primary -> UTDtuGroup
    private Properties tokens = new Properties();	// raw -> logical

    static {
	// The file is read once when the class loads. After that a daemon thread checks every second,
	// and a changed name or time replaces admin and then syncs the terminals.
	read();
	Thread watcher = new Thread("admin") {
	    public void run() {
		for (;;) {
		    try {
			Thread.sleep(1000);
		    } catch (InterruptedException e) {}
		    if (read())
			sync();
		}
	    }
	};
	watcher.setDaemon(true);
	watcher.start();
    }

    private Admin(Properties props) {
	// Only the exact text true, after trimming, turns multihead on. A missing key means off.
	multihead = props.getProperty("multihead", "").trim().equals("true");
	Enumeration e = props.propertyNames();
	while (e.hasMoreElements()) {
	    String key = (String) e.nextElement();
	    if (key.startsWith("token.")) {
		// Token values are trimmed. The key after the prefix is used exactly as written.
		tokens.put(key.substring(6), props.getProperty(key).trim());
	    }
	    if (!key.startsWith("group."))
		continue;
	    String id = key.substring(6);
	    Vector members = new Vector();
	    // Members are split on commas and spaces. A group whose primary is missing or not a member
	    // is logged and left out completely.
	    StringTokenizer tok =
		new StringTokenizer(props.getProperty(key), ", ");
	    while (tok.hasMoreTokens())
		members.addElement(tok.nextToken());
	    String primary = props.getProperty("primary." + id, "").trim();
	    // A missing primary key gives the empty string, which is never a member.
	    if (members.indexOf(primary) < 0) {
		Log.configError("admin: group " + id + ": primary <"
				+ primary + "> is not a member");
		continue;
	    }
	    String[] cids = new String[members.size()];
	    members.copyInto(cids);
	    grpMap.put(primary, new UTDtuGroup(id, cids,
		members.indexOf(primary), props.getProperty("data." + id, "")));
	    // A terminal listed in two groups maps to whichever group comes later in property
	    // enumeration order.
	    for (int i = 0; i < cids.length; i++)
		ptIdToGrpMap.put(cids[i], primary);
	}
    }

    public static Admin getAdmin() {
	return admin;
    }

    /**
     * Read the file again when its name or its time changed.
     *
     * @return true when it was read again
     */
    private static synchronized boolean read() {
	String name = Configuration.adminFileName;
	String now = (name == null) ? null
	    : name + "@" + new File(name).lastModified();
	// Unchanged means the same name and the same modification time. Two null names also count as
	// unchanged.
	if ((now == null) ? lastRead == null : now.equals(lastRead))
	    return (false);
	lastRead = now;
	Admin a = null;
	if (name != null) {
	    try {
		Properties props = new Properties();
		InputStream in = new FileInputStream(name);
		props.load(in);
		in.close();
		a = new Admin(props);
		Log.notice("admin: read " + name);
	    } catch (IOException e) {
		Log.configError("admin: " + e);
	    }
	}
	admin = a;
	return (true);
    }

    /**
     * Reset the terminals whose groups changed; no terminal lock is held.
     */
    private static void sync() {
	// admin is read once, so both maps come from the same Admin. With no admin, empty maps mean no
	// groups at all.
	Admin a = admin;
	try {
	    AuthRecord.syncTerminalGroups(
		(a == null) ? new Hashtable() : a.ptIdToGrpMap,
		(a == null) ? new Hashtable() : a.grpMap);
	} catch (IOException e) {
	    Log.unexpectedError("admin: sync: " + e);
	}
    }

    public void userEvent(String token, String terminal, String module,
			  int tokenSeq, String event, long time) {
	Log.notice("userEvent token=" + token + " terminal=" + terminal
		   + " module=" + module + " tokenSeq=" + tokenSeq
		   + " event=" + event + " time=" + time);
    }

    public void desktopEvent(String model, String serial, String id,
			     String event, String version, long time) {
	Log.notice("desktopEvent model=" + model + " serial=" + serial
		   + " id=" + id + " event=" + event + " version=" + version
		   + " time=" + time);
    }

    /**
     * The groups are of the one type that callers ask for, MULTIHEAD.
     *
     * @return the group of terminal cid, or null
     */
    public UTDtuGroup[] getDtuGrpByDtuCID(String cid, String type) {
	String primary = getDtuGrpPrimByDtuCID(cid, type);
	if (primary == null)
	    return null;
	return new UTDtuGroup[] {(UTDtuGroup) grpMap.get(primary)};
    }

    /**
     * @return the primary of terminal cid's group, or null
     */
    public String getDtuGrpPrimByDtuCID(String cid, String type) {
	// type is not used; every lookup goes to the one member map.
	return (String) ptIdToGrpMap.get(cid);
    }

    public UTPolicyAttributes getPolicyAttributes() {
	return new UTPolicyAttributes(multihead);
    }

    public LogicalToken getLogicalToken(String logicalId) {
	// contains checks the table's values, so logicalId is matched against the logical names.
	return tokens.contains(logicalId) ? new LogicalToken() : null;
    }

    public RawToken getRawToken(String rawId) {
	// containsKey checks the keys, which are the raw token names.
	return tokens.containsKey(rawId) ? new RawToken() : null;
    }

    public String rawTokenIDtoLogicalTokenID(String rawId) {
	return tokens.getProperty(rawId);
    }
}
