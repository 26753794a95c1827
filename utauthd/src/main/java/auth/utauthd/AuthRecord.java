/*
 * Tracks one authenticated terminal connection and drives it through connect, port report
 * (connRsp), session launch, disconnect and destroy. Live records are indexed in three static
 * tables: by the terminal's auth address-and-port string, by terminal id and by session id.
 * Lookups, status reports and group syncing work from these tables. A multihead primary keeps its
 * secondaries in an array; each secondary sends its connect completion to the primary through a
 * job queue, whose taskEvent runs primaryConnect under the primary's terminal lock. Most instance
 * methods require the caller to hold the record's Mutex and exit the process otherwise.
 * initTickets must run before any createClient call, because session launches draw permits from
 * that pool.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.admin.UTDtuGroup;
import auth.admin.UTPolicyAttributes;
import auth.protocol.RegisterKeys;
import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;
import auth.sdk.JobQueue;
import auth.sdk.JobQueueEntry;
import auth.sdk.Log;
import auth.sdk.LogicalToken;
import auth.sdk.RawToken;
import auth.sdk.TaskListener;
import auth.sdk.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Also serves as the TaskListener handed to the group job queue; each submit passes a fresh
 * instance made by the private constructor, and its taskEvent acts only on the job entry it
 * receives.
 */
public final class AuthRecord implements AccessControl, TaskListener {
    /**
     * Return values of gotTerminal.
     */
    private static final int TERMINAL_DOES_NOT_EXIST = 0;
    private static final int TERMINAL_EXISTS         = 1;

    /**
     * destroyed is set only by destroy, and after that most methods return early. terminated is
     * set by terminate after it disconnects. isTerminated reports either flag.
     */
    private boolean destroyed    = false;
    private boolean terminated   = false;

    /**
     * Assigned from uniqueTransientName when the record registers, and cleared by destroy.
     */
    private String     name;         // 'transient name' of connection
    private String     terminalId    = null;
    /**
     * Last UDP port the terminal reported through connRsp(String). disconnect clears it so the
     * next connect waits for a fresh report.
     */
    private String     udpPort       = null;
    private Terminal   terminal;
    private Mutex      mutex;
    private Session    session;
    private String     ipAddress     = null;
    private AuthenticationClient client;
    /**
     * Becomes true only after the session init command exits with 0, so later createClient calls
     * return at once.
     */
    private boolean    clientCreated = false;
    private boolean    reapable      = false;
    private boolean    connected     = false;
    /**
     * tokenIn is set from outside through setTokenState. expecting counts outstanding connRsp
     * replies: connect raises it when a token is in, and connRsp lowers it and acts when it
     * reaches zero.
     */
    private boolean    tokenIn       = false;
    private int        expecting     = 0;
    private long       createTime    = 0;
    private long       connectTime   = 0;
    private String     firmware      = null;
    /**
     * Last exist= value passed to adminEvent, so that repeated states are not reported again.
     */
    private String     lastExist     = null;
    /**
     * Maps a tag to its Controller; controlRsp routes responses through this map and destroy
     * destroys every entry.
     */
    private Hashtable  taggedControllers = new Hashtable();
    private Hashtable  annotations  = new Hashtable();
    /**
     * For a primary, primary points at itself. For a secondary, addSecondary sets it to the
     * group's primary record.
     */
    private AuthRecord primary        = null;
    private UTDtuGroup groupInfo      = null;
    /**
     * Indexed by each member's position in the group's CID list, so slot i belongs to CID i.
     */
    private AuthRecord secondaries[]  = null;
    private boolean    isPrimary      = false;
    /**
     * Terminal id of the group's primary. A non-null value means the record belongs to a multihead
     * group.
     */
    private String     groupTerminalId = null;
    /**
     * Last currentMod value carried by a connReq table.
     */
    private int        currentMod     = 0; 
    /**
     * Created once by startJobQGroup when the first primary connects. Secondaries use the queue to
     * run m_primaryConnect on their primary.
     */
    private static JobQueue jobQueue = null;
    private static Method   m_primaryConnect = null;
    private static boolean jobQGroup  = false;

    /**
     * The constructor fills the first two tables under the byTerminalId monitor and createClient
     * fills bySid. destroy removes the record from all three; cleanUpOnRedirect removes it from
     * the first two only.
     */
    private static Hashtable bySocket        = new Hashtable(16);
    private static Hashtable byTerminalId    = new Hashtable(16);
    private static Hashtable bySid           = new Hashtable(16);
    /**
     * uniqueTransientName builds prefix plus counter from these two fields.
     */
    private static String    uniquePrefix    = null;
    private static long      uniqueNumber = 0;
    /**
     * Properties caches reloaded by refreshProperties when the file's modification time changes.
     */
    private static Properties nameMappings = null;
    private static File       nameFile     = null;
    private static Properties sessionTypes = null;
    /**
     * Pool of permit objects created by initTickets; createClient holds one while the init command
     * runs.
     */
    private static Vector     tickets      = null;

    /**
     * Regenerated on each client launch and handed to the child process; compareCookie checks
     * proposals against it.
     */
    private String callbackCookie = null;

    public  String insertToken = null;
    public  String tokenName = null;

    /**
     * Builds the empty listener instances that connRsp and disconnect submit with group jobs. None
     * of their fields is set.
     */
    private AuthRecord() {}

    /**
     * Loops until it can register itself. Each pass first looks for a live record with the same
     * auth address string or the same terminal id. If one is found, the next pass disables and
     * closes that record's terminal and disconnects and destroys the record, then searches again.
     * Example: a terminal reconnects with a known id. Pass one finds the old record and sets the
     * tag "DuplicateTID". Pass two tears it down with reason "reauthenticatingDuplicateTID". Pass
     * three finds nothing and registers.
     */
    public AuthRecord(Terminal terminal, String terminalId, String firmware, 
	String cookie, String ipAddr, Mutex mutex) throws Exception {
        boolean finished = false;
        String  authIPAandPort;
	AuthRecord oldar = null;
	String oldiptext = "";

	while (!finished) {
	    // Tears down the duplicate found on the previous pass before searching again.
	    if (oldar != null) {
		Log.debug("AuthRecord:: oldar is not null.. destroying old terminal");
		Terminal old = oldar.terminal;

	        if (old != null) {
		    old.lock();
		    try {
			// Checked again under the lock. If the old record's terminal changed since it was
			// read, the loop retries with the same old record. If the terminal became null, the
			// record is already gone and is simply forgotten.
			if (oldar.terminal != null) {
			    if (old == oldar.terminal) {
				old.disable();
				oldar.disconnect("reauthenticating" + oldiptext, false);
				oldar.destroy();
				// The old terminal is closed only after its record is destroyed, while its lock is
				// still held.
				old.close();
			    } else {
				finished = false;
				continue;
			    }
			}
			else {
			    Log.debug("AuthRecord:: oldar.terminal is null");
			    oldiptext = "";
			    oldar = null;
			    continue;
			}
		    } finally {
			old.unlock();
		    }
		}
		else {
		    Log.unexpectedError("AuthRecord:: oldar terminal exists..");
		}
		oldiptext = "";
		oldar = null;
	    }
	
            authIPAandPort = terminal.getAuthIPAandPortString();
            // The search and the two inserts run under the byTerminalId monitor, which every
            // constructor takes. Two constructors for the same terminal therefore cannot both miss
            // each other and both register.
            synchronized(this) {
		synchronized(byTerminalId) {
		    oldar = getBySocket(authIPAandPort);
		    if (oldar != null) {
			// This tag is appended to the disconnect reason that the next pass uses.
			oldiptext = "DuplicateIPA";
			continue;
		    }
		    oldar = getByTerminalId(terminalId);
		    if (oldar != null) {
			oldiptext = "DuplicateTID";
			continue;
		    }

		    createTime  = System.currentTimeMillis();
		    this.terminalId = terminalId;
		    this.firmware   = firmware;
		    this.terminal   = terminal;
		    client          = null;
		    name            = uniqueTransientName();
		    this.mutex      = mutex;
		    this.ipAddress  = ipAddr;
		     
		    bySocket.put(authIPAandPort, this);
		    byTerminalId.put(terminalId, this);
		    finished = true;
		}
	    }
	}

        // The first report for a new record always goes out, because lastExist is still null. The
        // returned "true" is kept for later filtering.
        lastExist = adminEvent("exist=true,session=false", lastExist, 
	    this.firmware);
    }

    /**
     * Joins this record to a multihead group as a secondary. Under the primary's terminal lock, it
     * asks the primary to store this record in the slot matching secondaryId. It returns false if
     * the primary is unknown, has no group info, or the id is not one of the group's CIDs. On
     * success this record links to the primary and takes over its token name.
     */
    public synchronized boolean addSecondary(String primaryId, 
	String secondaryId) throws Exception {
	Log.debug("AuthRecord::addSecondary: Primaryid = " + primaryId + 
	", Secondary Id = " + secondaryId);
	AuthRecord primarySM = getByTerminalId(primaryId);
	if (primarySM == null) {
	    return false;
	}
	Admin admin = Admin.getAdmin();
	if (admin != null) {
	    UTDtuGroup dtuGroup[] = admin.getDtuGrpByDtuCID(primaryId, 
		"MULTIHEAD");
	    if (dtuGroup != null) {
		// Only the first group returned for the primary is used.
		groupInfo = dtuGroup[0];
	    }
	}

	Terminal terminal = primarySM.getTerminal();
	// A null terminal means the primary was already destroyed, since destroy clears it unless an
	// action is pending.
	if (terminal == null) {
	    throw new Exception ("Primary disconnected before Secondary could connect.."
		+ "disconnecting "
		+"secondary now !");
	}
	terminal.lock();
	boolean rc = false;
	try {
	    // Checked after locking, because the primary may have been destroyed between the terminal
	    // read and the lock.
	    if (primarySM.isTerminated()) {
		throw new Exception("Primary destroyed before Secondary could get lock");
	    }
	    rc = primarySM.setSecondary(secondaryId, this);
	} finally {
	    terminal.unlock();
	}

	if (rc == true) {
	    primary = primarySM;
	    groupTerminalId = primaryId;
	    tokenName = primarySM.tokenName;
	}
	return rc;
    }

    /**
     * Reports a desktop event to the admin only when the exist= value changes, unless every event
     * is configured to be reported. It returns the new value so that callers can store it.
     * Example: lastExist "true" and event "exist=true,session=true" give exist "true", so nothing
     * is reported and "true" is returned. Event "exist=false,session=false" differs from "true"
     * and is reported. Without an admin, lastExist comes back unchanged.
     */
    private String adminEvent(String event, String lastExist,
							 String version) {
        Admin admin = Admin.getAdmin();
	if (admin == null)
	    return lastExist;

	// determine subfield
	String exist = null;

	final String ext = "exist=";
	int ei = event.indexOf(ext);
	if (ei >= 0) {

            final String etrue = ext + "true";
	    final String efalse = ext + "false";

            // The comparison starts at the offset where "exist=" was found, so the value just
            // after it decides the case.
            if (event.regionMatches(ei, etrue, 0, etrue.length())) {
		exist = "true";
	    }
	    else if (event.regionMatches(ei, efalse, 0, efalse.length())) {
		exist = "false";
	    }
	    else {
		Log.unexpectedError("adminEvent strange event=" + 
			event +
			" lastExist=" + lastExist +
			" exists=" + exist +
			" ei=" + ei +
			" etrue<" + etrue + ">" + etrue.length());
		exist = "unknown";
	    }
        }

	// filter to report only desktop state changes
	if (Configuration.reportAllDesktopEvents || 
	    (lastExist == null || exist == null || !exist.equals(lastExist))) {
	    String       model  = terminal.getModel();
	    String       serial = terminal.getSerialNumber();
	    // The serial number is passed in two argument positions.
	    admin.desktopEvent(model, serial, serial, event, version,
			   System.currentTimeMillis());
        }

	return exist;
    }

    /**
     * A null object removes the annotation, and any other object replaces it. Does nothing after
     * destroy.
     */
    public void annotate(String annotation, Object object) {
	// Every caller must hold this record's mutex; a failed assertion ends the process.
	if (!mutex.assert_()) {
            Log.unexpectedError("annotate:: Assertion failed.");
            System.exit(1);
        }

	if (destroyed)
            return;

        if (object == null)
            annotations.remove(annotation);
        else
            annotations.put(annotation, object);
    }

    /**
     * Drops the record from the address and terminal-id indexes so a redirected terminal can
     * register again. The bySid entry and the record's state are left as they are.
     */
    public void cleanUpOnRedirect() {
	if (!mutex.assert_()) {
	    Log.unexpectedError("cleanUpOnRedirect::Assertion failed");
	    System.exit(1);
	}
 	String authIPAandPort = terminal.getAuthIPAandPortString();
	byTerminalId.remove(terminalId);
	bySocket.remove(authIPAandPort);
    }

    /**
     * Checks a proposal against the cookie issued at the last client launch; before any launch the
     * stored cookie is null.
     */
    public boolean compareCookie(String proposal) {
        boolean match = Utils.cookieMatch(proposal, callbackCookie);

	Log.debug("compareCookie: match = " + match);
	return match;
    }

    /**
     * The currentMod entry, when present, must be an Integer. The table is then forwarded to the
     * client, which must already be set.
     */
    public boolean connReq(Hashtable t) {
        if (!mutex.assert_()) {
            Log.unexpectedError("connReq:: Assertion failed.");
            System.exit(1);
        }

	if (destroyed) 
	    return false;

        if (t.get("currentMod") != null) {
            currentMod = ((Integer)(t.get("currentMod"))).intValue();
        }
	return client.connReq(t);
    }

    /**
     * Called when the terminal reports its UDP port. It stores the port and takes the ordinary,
     * non-primary path.
     */
    public boolean connRsp(String port) {
	udpPort = port;
	return connRsp(false);
    }

    /**
     * primaryCall is true only when the call comes through primaryConnect on the job queue. A
     * secondary just counts the reply and, at zero, queues primaryConnect on its primary. A
     * primary or standalone record starts the session client and then connects the session once
     * every expected reply has arrived. A primary also passes each secondary's address and port.
     */
    public boolean connRsp(boolean primaryCall) {
	StringBuffer param = new StringBuffer("");
        Hashtable rsp = new Hashtable(6);
        String cause;

        if (!mutex.assert_()) {
            Log.unexpectedError("AuthRecord::connRsp: Assertion failed.");
            System.exit(1);
        }
	   
	// Returning true for a destroyed record makes primaryConnect close the calling secondary's
	// terminal.
	if ((primaryCall && !connected) || destroyed) {
	    Log.debug("AuthRecord::connRsp returning as primary not connected");
	    return true;
	}

	if (isPrimary) {
	    // This SM is primary..pass port info of secondaries 
	    for (int i=0; i < secondaries.length; i++) {
		AuthRecord x = secondaries[i];
		if ((x != null) && (x.udpPort != null)) {
		    param.append(" ip").append(i).append("=").
			append(x.ipAddress).
			append(" port").append(i).append("=").
			append(x.udpPort);
		}
		else 
		    param.append(" ip").append(i).append("=").
			append(" port").append(i).append("= ");
	    } 
	    param.append(" ").append(groupInfo.getPrivateData());
	}

        if (!isPrimary && primary != null) {
	    // AuthRecord on behalf of the secondary for some synchronization
	    Log.debug("AuthRecord::connRsp of secondary, "
		+ " calling primary: " + primary);
	    // When the count reaches zero the secondary marks itself connected and hands the rest to
	    // its primary.
	    if (expecting <= 0) {
                Log.unexpectedError("Protocol error:unexpected connRsp");
                expecting = 0;
            } else if (--expecting == 0) {
		connected = true;
		if (primary.isTerminated()) {
		     Log.debug("AuthRecord::Primary has been terminated.. do not queue secondary");
		     return false;
		}
                try {
                    // The job targets the primary, so taskEvent takes the primary's terminal lock
                    // before running primaryConnect(this).
                    jobQueue.submit(new AuthRecord(),
                        primary, m_primaryConnect, new Object[] {this}, false);
                } catch (Exception e) {
                    Log.unexpectedError("AuthRecord:: connRsp : " + e);
                }
            }
 	    return true;
	}

        // The client must have been set through setClient before the first connRsp.
        rsp.put("module", client.getModuleName());

        // After a launch succeeds this returns true at once, so only the first qualifying connRsp
        // runs the init command. A failure leaves clientCreated false, and the launch is retried
        // later.
        if (!createClient()) { 
            if (tokenName != null)
                rsp.put("token", tokenName);

	    cause = "cannot init session";
            rsp.put("cause", cause);

            rsp.put("access", "denied");

	    // With a session, disconnect sends discInf and destroys the record. Without one, only the
	    // notice is sent.
	    if (session != null)
                disconnect(cause);
	    else
                send("discInf", rsp);
	    return false;
        }
    
	boolean connectNow = false;
         
	if (primaryCall) {
	    // A primary call reconnects only a primary that is already connected, so that updated
	    // secondary ports reach the session.
	    if (tokenIn && connected) connectNow = true;
 	} else {
            if (expecting <= 0) {
                Log.unexpectedError("Protocol error:unexpected connRsp");
                expecting = 0;
            } else if (--expecting == 0 &&
                    tokenIn && !connected) connectNow = true;
	}

        if (connectNow) {
	    Log.debug("Invoking session.connect with : " + param);
	    // Failure to connect the session destroys the whole record.
	    if (!session.connect(ipAddress, udpPort, param.toString())) {
		Log.unexpectedError("Cannot connect on port change");
		destroy();
	    } else if (!connected) {
	        connectTime = System.currentTimeMillis();
	        connected = true;
	    }
        }

	return true;
    }

    /**
     * Uses the terminal's rendered address and the last reported UDP port.
     */
    public boolean connect(String extra) {
        InetAddress addr = terminal.renderIpa();
	return connect (extra, addr, udpPort);
    }

    /**
     * Sends connInf with access allowed and, when a token is in, raises expecting so the following
     * connRsp completes the session connect. If multihead is enabled and this terminal is its
     * group's primary, it also sets up the job queue and the secondaries array. If connInf cannot
     * be sent, it reverses the expecting bump, disconnects the session from addr and returns
     * false.
     */
    public boolean connect(String extra, InetAddress addr, String port) {
	if (!mutex.assert_()) {
            Log.unexpectedError("connect:: Assertion failed.");
            System.exit(1);
        }

	if (destroyed)
	    return false;

        Hashtable rsp    = new Hashtable(6);

        if (tokenName == null)
            tokenName = client.getGlobalName();

        rsp.put("module", client.getModuleName());

        if (connected)
            Log.unexpectedError("AuthRecord.connect: " + tokenName + 
	        " already connected");

        // Cleared even when the record was already connected. connRsp sets it again once the
        // session connects.
        connected = false;

        if (tokenName != null)
            rsp.put("token", tokenName);

        if (tokenIn) 
	    ++expecting;

	rsp.put("access", "allowed");

	Admin admin = Admin.getAdmin();
        if (admin != null) {
            admin.getPolicyAttributes();
            if (UTPolicyAttributes.isMultiheadEnabled()) {
                String primaryId = admin.getDtuGrpPrimByDtuCID(terminalId, "MULTIHEAD");
                // Only the group's own primary takes the primary role here. Secondaries join later
                // through addSecondary.
                if ((primaryId != null) && primaryId.equals(terminalId)) {
		    startJobQGroup();
		    primary = this;
		    isPrimary = true;
		    groupTerminalId = terminalId;
                    // This is primary.. Create multihead info
                    UTDtuGroup dtuGroup[] = admin.getDtuGrpByDtuCID(primaryId, "MULTIHEAD");
                    if (dtuGroup != null) {
			groupInfo = dtuGroup[0];
			// The array length equals the group's member count, so it holds every member, the
			// primary included.
			secondaries = new AuthRecord[groupInfo.getNDtus()];
			Log.debug("AuthRecord:: Num of Secondaries = " + secondaries.length);
			// Set this SM as a secondary as well
			String id[] = groupInfo.getDtuCIDs();
			// The primary fills its own slot, so connRsp also lists its own address and port.
			if (terminalId.equals(id[groupInfo.getPrimaryIdx()])) 
					secondaries[groupInfo.getPrimaryIdx()] = this;
                    }
		}
            }
        }

        if (send("connInf", rsp)) { 
            // A successful connInf is reported as session=true.
            lastExist = adminEvent("exist=true,session=true", lastExist,
							 firmware);
            if (extra == null) {
	        Log.notice("CONNECT " + terminalId + ", " + tokenName);
	    } else {
	        Log.notice("CONNECT " + terminalId + ", " + tokenName + ", " + 
		    extra);
	    }
	    return true;
	}

        // Reverses the increment above, because no connRsp will follow a connInf that was never
        // sent.
        if (tokenIn)
	    --expecting;

	connected = false;

	if (session != null)
	    session.disconnect(addr.getHostAddress());

	Log.unexpectedError(getName() + " cannot send connInf, " + 
		"disconnecting session");

	Log.unexpectedError(tokenName + " connect failed: " +
	    "cannot send connInf");

	return false;
    }

    /**
     * Sends a control response to the controller registered under its "tag". A response without a
     * tag goes to the last key the Hashtable enumeration yields, which follows hash order rather
     * than insertion order. Responses without a matching controller are only logged.
     */
    public void controlRsp(Hashtable rsp) {
	if (!mutex.assert_()) {
            Log.unexpectedError("controlRsp:: Assertion failed.");
            System.exit(1);
        }
	
	if (destroyed)
	    return;

	Controller c;
	String     t = (String) rsp.get("tag");

	if (t == null) {

	    Enumeration ek = taggedControllers.keys();
	    while (ek.hasMoreElements()) {
		t = (String) ek.nextElement();
	    }
	    
	    Log.debug("Get the last tag from hash. Old firmare");
	}

        if (t != null) {
            if ((c = (Controller)taggedControllers.get(t)) != null)
                c.response(rsp);
            else
                // No controller to handle this message. Discard it
	        Log.notice("No tagged controller  available to handle message: " + rsp);
        } else
	    Log.notice("No controller available to handle message: " + rsp);
    }

    /**
     * Starts the session client. It picks a session id, registers this record under it and runs
     * the service init command as a child process while holding a ticket. It returns true right
     * away once a launch has succeeded, and false while an attach is in progress, after destroy,
     * or when the launch fails.
     */
    public boolean createClient() {
        String tokenSet = this.terminal.getTokenSet();
	if (!mutex.assert_()) {
            Log.unexpectedError("createClient:: Assertion failed.");
            System.exit(1);
        }
	
	if (destroyed)
	    return false;

	if (clientCreated) 
	    return true;

	if (utauthd.attachInProgress) {
	    Log.debug("AuthRecord:: attach in progress..");
	    return false;
	}
	
	try {
	    // Start a client in a given session, or invent for one.
    	    String sessionId;
	    // The configured host:port overrides the session manager id that the client reports.
	    if (Configuration.forceSessionLocation) {
		sessionId =
		Configuration.sessionHost + ":" + Configuration.sessionPort;
   	    }
	    else {
		sessionId = client.getSessionManagerId();
	    }
    	    session = new Session (tokenName, sessionId);
	    Log.debug("bySid: sid = " + session.sessionId.toString());
	    Log.debug("insertToken = " + insertToken);

	    Log.debug("tokenName = " + tokenName);
	    Log.debug("tokenSet = " + tokenSet);
	    //if already session exists disconnect the older one
	    // if the client is of type mobile/(what about other type)
	    if (bySid.get(session.sessionId.toString()) != null && 
                (tokenSet.indexOf("mobile")!=-1 || tokenSet.indexOf("asc")!=-1 || tokenSet.indexOf("auth")!=-1)){

		Log.debug("createClient:bySid.get :: " + bySid.get(session.sessionId.toString()) + ", sid = " + session.sessionId.toString());

		// Now disconnect the last connected client
		AuthRecord prevSess = (AuthRecord)bySid.get(session.sessionId.toString());
		Terminal terminal = prevSess.getTerminal();
		// If the older record has no terminal, the launch gives up without registering this record
		// in bySid.
		if (terminal == null) {
		   return false;
		}
		terminal.lock();
	        try {
	    	   prevSess.disconnect("old session");
		} finally {
		   terminal.unlock();
		}
		Log.notice("Disconnected session by token: "
				 + insertToken + " , on terminal: "
		   + terminalId);

	    }
	    else {
		Log.debug("createClient: " +
		    "New Session.." + "no previous session");
	    }
	    bySid.put(session.sessionId.toString(), this);
	}
	catch (NullPointerException ex) {
	    Log.unexpectedError("createClient: " + ex);
	    ByteArrayOutputStream s = 
		new ByteArrayOutputStream();
	    PrintWriter p = new PrintWriter(s);
	    ex.printStackTrace(p);
	    p.flush();
	    Log.unexpectedError(s.toString());
	    System.exit(1);


	}
	if (session == null)
	    return false;

        String command = client.getServiceInitCommand();
        // A null command is only logged. Runtime.exec then throws NullPointerException, which the
        // catch below turns into a false return with the ticket given back.
        if (command == null) {
            Log.notice("Null command for client: " + client);
        }

	Object  ticket = null;

	// Wait for ok to go ahead
	synchronized (tickets) {
	    while (ticket == null) {
		try {
	            ticket = tickets.elementAt(0);
		    if (ticket != null)
	                tickets.removeElementAt(0);
		} catch (NoSuchElementException t) {
		   try {
		      tickets.wait();
		   } catch (InterruptedException exc) {
		   }
		} catch (ArrayIndexOutOfBoundsException t) {
		   try {
		      tickets.wait();
		   } catch (InterruptedException exc) {
		   }
		}
	    }
	}

	try {
	    Log.debug(getName() + " createClient running: <" + command + ">");
            Process proc = Runtime.getRuntime().exec(command);

            // The child reads its parameters from standard input, one KEY=value line each, in this
            // order.
            PrintWriter p = new PrintWriter(proc.getOutputStream());
	    String      param;

	    param = "CORONA_SESSION=" + session.getSid();
	    Log.debug(getName() + " createClient param1: <" + param + ">");
	    p.println(param);

            param = "TOKEN_IDENTITY=" + tokenName;
	    Log.debug(getName() + " createClient param2: <" + param + ">");
	    p.println(param);

	    param = "INSERT_TOKEN=" + insertToken;
	    Log.debug(getName() + " createClient param3: <" + param + ">");
	    p.println(param);

            param = "TERMINAL_ID=" + terminalId;
	    p.println(param);
    
            param = "MODEL_ID=" + terminal.getModel();
            p.println(param);

            param = "TOKEN_SET=" + tokenSet;
            p.println(param);
            
	    String resolution = terminal.getResolution();
            if (resolution != null) {
	        param = "CURRENT_RESOLUTION=" + resolution;
	        Log.debug(getName() + " createClient param4: <" + param + ">");
	        p.println(param);
            }
            if (groupInfo != null) {
                param = "GROUP_PRIVATE_DATA=" + groupInfo.getPrivateData();
                Log.debug(getName() + " createClient param5: <" + param + ">");
                p.println(param);
            }
            // A fresh cookie for each launch. Its value stays out of the log.
            callbackCookie = Utils.makeCookie();
            param = "CALLBACK_COOKIE=" + callbackCookie;
	    // the cookie value itself is not logged
	    Log.debug(getName() + " createClient param6: <CALLBACK_COOKIE=****>");
            p.println(param);

            // Closing stdin signals the end of the parameters to the child.
            p.close();

	    // orphan the control input and output
            try {
                // The child's output and error streams are closed unread.
                proc.getInputStream().close();
                proc.getErrorStream().close();
            }
            catch (Exception t0) {}

	    //
	    // XXX how long time to wait for exit?
	    //
	    int exitValue = proc.waitFor();

	    Log.debug(getName() + " createClient: exitValue=" + exitValue);

	    // On a non-zero exit the ticket goes back to the pool and clientCreated stays false.
	    if (exitValue != 0) {
                Log.unexpectedError("SESSION_ERROR " + tokenName +
		    " exitCode=" + exitValue);
                // Recycle ticket for later use.
		synchronized(tickets) {
		    tickets.addElement(ticket);
		    tickets.notifyAll();
		}
		return false;
	    }
	    else {
		Log.notice("SESSION_OK " + tokenName);
	    }
        }
        catch (Exception ex) {
            Log.unexpectedError("SESSION_ERROR " + tokenName + " " + ex + 
		" <" + command + ">" + " Client = " + client);
	    // Recycle ticket for later use.
	    synchronized(tickets) {
		tickets.addElement(ticket);
		tickets.notifyAll();
	    }
            return false;
        }

        // Set only after exit code 0, and the ticket is returned on this path too.
        clientCreated = true;

	// Recycle ticket
	synchronized(tickets) {
	    tickets.addElement(ticket);
	    tickets.notifyAll();
	}

        return true;
    }

    /**
     * Tears the record down for good. A primary first destroys each of its secondaries under that
     * secondary's terminal lock. Then it disconnects if connected, reports exist=false, destroys
     * all controllers and removes itself from the three indexes. For mobile, escape or auth tokens
     * it rewrites the ctoken file. Finally it clears its fields. A second call returns at once.
     */
    public void destroy() {
	if (!mutex.assert_()) {
            Log.unexpectedError("destroy:: Assertion failed.");
            System.exit(1);
	}
	if (destroyed)
	    return;

	if (isPrimary) {
	    for (int i=0; i < secondaries.length; i++) {
		AuthRecord syncAR = secondaries[i];
		Terminal   term = null;
		// Reads the terminal again after locking and retries if it changed. The loop ends once the
		// terminal is null or the secondary has been destroyed.
		if (syncAR != null && syncAR != this) 
		    while ((term = syncAR.getTerminal()) != null) {
			term.lock();
			try {
			   if (term == syncAR.getTerminal()) {
			       syncAR.destroy();
			       break;
			   }
			} finally {
			   term.unlock();
			}
		     }
	    }
	}

	if (connected) {
	    // The reason "destroy" keeps disconnect from calling destroy again. Non-primary records
	    // force the notice, so a secondary without a session still sends discInf and queues
	    // primaryConnect.
	    disconnect("destroy", false, !isPrimary);
	}

	// Set only after the disconnect above, because disconnect returns at once when this is already
	// true.
	destroyed = true;

        Log.notice("DESTROY " + tokenName + " lifetime=" +
	    (System.currentTimeMillis() - createTime));

        lastExist = adminEvent("exist=false,session=false", lastExist,
							 firmware);
	
	// Destroy all the controllers

	Enumeration enumTaggedKeys = taggedControllers.keys();
	while (enumTaggedKeys.hasMoreElements()) {
	    String tag = (String) enumTaggedKeys.nextElement();
	    Log.debug("AuthRecord:: destorying controller: " + tag);
	    Controller c = (Controller) taggedControllers.get(tag);
	    if (c != null) {
	        c.destroy();
	    }
	}

	// Index keys come from the terminal, so they are removed before the terminal reference is
	// cleared below.
	if (this.terminal.getAuthIPAandPortString() != null)
            bySocket.remove(this.terminal.getAuthIPAandPortString());
        
	if (terminalId != null)
	    byTerminalId.remove(terminalId);

        if (session != null)
            bySid.remove(session.sessionId.toString());

	if (tokenName != null) {
                // Check if the client is one of mobile, auth, escape
                // If so invoke ctoken replacement functionality
		String type = tokenName.substring(0, tokenName.indexOf("."));
		if (type.equals("mobile") | type.equals("escape")
			| type.equals("auth")) {
		    dpyTokReplace(tokenName);
		}
	}
        terminalId      = null;
        name            = null;
        tokenName       = null;
        udpPort         = null;

	//If action pending we should not clear this field
	if (!this.terminal.isActionPending())
            this.terminal = null;
        firmware        = null;
	taggedControllers = null;
        client          = null;
	session         = null;	
	clientCreated   = false;
	lastExist       = null;
        if (annotations != null) {
            Enumeration e = annotations.keys();
            while (e.hasMoreElements()) {
               Object key = e.nextElement();
                annotations.remove(key);
            }
            annotations = null;
        }
	Log.debug("AuthRecord.destroy completed");
    }

    /**
     * Disconnects without reset.
     */
    public void disconnect(String reason) {
	disconnect(reason, false);
    }

    /**
     * Disconnects without forcing the notice.
     */
    public void disconnect(String reason, boolean reset) {
	disconnect(reason, reset, false);
    }

    /**
     * A primary first passes the disconnect on to each secondary under its terminal lock, forcing
     * their notices when the primary has a session. A discInf is sent when there is a session or
     * forceNotify is set. With no session, primaryConnect is queued on the primary so that its
     * session gets the updated member list. Any reason other than "destroy" ends with destroy.
     */
    public void disconnect(String reason, boolean reset, boolean forceNotify) {
	if (!mutex.assert_()) {
            Log.unexpectedError("disconnect:: Assertion failed.");
            System.exit(1);
	}
	if (destroyed) 
	    return;

	if (isPrimary) {
	    // All secondaries are disconnected as well.
	    for (int i=0; i < secondaries.length; i++) {
		AuthRecord syncAR = secondaries[i];
		Terminal   term = null;
		if (syncAR != null && syncAR != this) 
		    while ((term = syncAR.getTerminal()) != null) {
			term.lock();
			try {
			    if (term == syncAR.getTerminal()) {
				syncAR.disconnect(reason, reset,
				    session != null);
				break;
			    }
			} finally {
			   term.unlock();
			}
		    }
	    }
	}

	if (reason != null) {
            Log.notice("DISCONNECT " + terminalId + ", " + tokenName +
		" " + reason);
	} else {
	    Log.notice("DISCONNECT " + terminalId + ", " + tokenName);
	}    

	// if there is no writer, there is no way to remotely disconnect
	// so just destroy this token (when it has no client it is
	// destroyed immediately -- some clients cannot gracefully
	// attach or disconnect, so this is necessary)
	if (session != null || forceNotify) {
	    Hashtable rsp = new Hashtable();

            if (client != null)
                rsp.put("module", client.getModuleName());
	    else
	        Log.unexpectedError("AuthRecord.disconnect: Null Client");

	    rsp.put("access", "denied");
	
	    send("discInf", rsp);

	    connected = false;
	      // Ensure udp port info is new
	    udpPort = null;
            // With a session, the session is disconnected. With none, reached only through
            // forceNotify, the primary is asked through the job queue to update.
            if (session != null) 
	        session.disconnect(ipAddress);
            else {
                try {
                    jobQueue.submit(new AuthRecord(),
                        primary, m_primaryConnect, new Object[] {this}, false);
                } catch (Exception e) {
                    Log.unexpectedError("AuthRecord:: disconnect : " + e);
                }
            }
	}

	// destroy passes "destroy" as the reason, which stops the recursion.
	if (!reason.equals("destroy")) {
	    // XXX Should fix up a way to not have to destroy for explicit disc
            destroy();
	}
    }

    /**
     * Called under this record's terminal lock by syncTerminalGroups. A record outside any group
     * that the new group map now lists is reset. A primary is reset when its group was added,
     * removed, or now has a different string form. Example: groupInfo null while grpMap holds a
     * group for this id leads to a disconnect.
     */
    private void doSync(Hashtable ptidToGrpMap, Hashtable grpMap) {
	String pId = (String) ptidToGrpMap.get(terminalId);
	if (groupTerminalId == null) {
	    // Pt id not found in ptidToGrpMap ie, the DTU is NOT
	    // a participant in any group
	    if (pId != null) {
		// This was part of someone's group earlier and is not 
		// a part of anybody's group anymore. 
		Log.debug("Resetting new terminal added to a group : "
		    + pId);
		disconnect("syncing terminal groups", true);
	    } 
	} else {
	    // Pt id is found..But if its the primary, verify if its still primary
            if (terminalId.equals(groupTerminalId)) {
		UTDtuGroup group = (UTDtuGroup) grpMap.get(terminalId);
		// Verify if this terminalId is still a primary. If this DTU
		// is NOT a part of the DTU group list then disconnect 
		// if the groupInfo is NULL
		if ((group == null && groupInfo != null) ||
		    ((group != null && groupInfo == null )) ||
		    (group != null && !group.toString().equals(groupInfo.toString()))) {
		    Log.debug ("Resetting old primary : " + terminalId);
		    disconnect("syncing terminal groups", true);
		    return;
		}
	    }
	} 
    }

    /**
     * Rewrites the ctoken file for this token: INSERT_TOKEN and TOKEN_SET lines are replaced by
     * the value of the TOKEN line read before them, and all other lines are kept, those without
     * '=' or a value too.
     */
    private static void dpyTokReplace(String tokenName){
        // The ctoken file is named after the full token name.
        String tfh = "/var/opt/SUNWut/ctokens/" + tokenName;
        File tf;
        String token = null;
        tf = new File(tfh);
	if (!tf.exists())
        {
           Log.debug("AuthRecord.dpyTokReplace:ctoken file"+tfh+" doesnot exist");
           return;
        }
        try{
            BufferedReader tbr = new BufferedReader(new InputStreamReader(new FileInputStream(tf)));
            String line = null;
            String key = null;
            String value = null;
            StringTokenizer tok;
            StringBuffer sb = new StringBuffer("");
            // StringTokenizer skips empty tokens, so "A=B=C" gives key A and value B, and "=x"
            // gives key x. Lines whose keys are not replaced are copied verbatim.
            while((line = tbr.readLine()) != null){
                tok = new StringTokenizer(line,"=");
                key = tok.hasMoreTokens() ? tok.nextToken() : "";
                value = tok.hasMoreTokens() ? tok.nextToken() : "";
                if(key.equals("TOKEN")){
                    token = value;
                }
                if(key.equals("INSERT_TOKEN")){
                    sb.append("INSERT_TOKEN=").append(token).append("\n");
                }
                else 
                    if(key.equals("TOKEN_SET")){
                        sb.append("TOKEN_SET=").append(token).append("\n");
                } else {
                    sb.append(line).append("\n");
                }
            }
            tbr.close();
	    // The file is overwritten in place with the rebuilt contents.
	    PrintWriter tpw = new PrintWriter(new FileOutputStream(tf));
            tpw.print(sb);
            tpw.close();
        }catch(Exception e){
		Log.unexpectedError("AuthRecord.dpyTokReplace: "+e);
        }
	return;
    }

    public void finalize() throws Throwable {
	super.finalize();
    }

    /**
     * Returns null after destroy or when the key is absent.
     */
    public Object getAnnotation(String annotation) {
	if (!mutex.assert_()) {
            Log.unexpectedError("getAnnotation:: Assertion failed.");
            System.exit(1);
	}

	if (destroyed)
	    return null;

	return (annotations.get(annotation));
    }

    /**
     * Returns null after destroy.
     */
    public Enumeration getAnnotationKeys() {
	if (!mutex.assert_()) {
            Log.unexpectedError("getAnnotationKeys:: Assertion failed.");
            System.exit(1);
	}
	if (destroyed)
	    return null;

	return annotations.keys();
    }

    public Integer getAuthPort() {
        return new Integer(Configuration.port);
    }

    /**
     * The three lookups return null for a null key or a missing entry.
     */
    public static AuthRecord getBySid(SessionId sid) {
	if (sid == null)
	    return (null);

	return (AuthRecord) bySid.get(sid.toString());
    }

    public static AuthRecord getBySocket(String IPAddress) {
	if (IPAddress == null)
	    return (null);

	return (AuthRecord) bySocket.get(IPAddress);
    }

    public static AuthRecord getByTerminalId(String terminalId) {
	if (terminalId == null)
	    return (null);

	return (AuthRecord) byTerminalId.get(terminalId);
    }

    public int getCurrentMod() {
        return (currentMod);
    }

    public String getDefaultSessionHost() {
        return Configuration.sessionHost;
    }

    public int getDefaultSessionPort() {
        return Configuration.sessionPort;
    }

    public String getIPAddress() {
	return ipAddress;
    }

    /**
     * Returns null after destroy or when no admin is available.
     */
    public LogicalToken getLogicalToken(String logicalId) {
	if (destroyed)
	    return null;
	LogicalToken token = null;
	Admin admin   = Admin.getAdmin();
	if (admin != null) {
	    token = admin.getLogicalToken(logicalId);
	}
	return token;
    }
		

    /**
     * Returns the terminal's auth address-and-port string, the key used in bySocket, or null after
     * destroy.
     */
    public String getName() {
	Terminal terminal = null;
	if (!destroyed) 
	    terminal = this.terminal;
	if (terminal != null) {
	    return terminal.getAuthIPAandPortString();
	}
	return null;
    }

    /**
     * Asks the admin for the MULTIHEAD group primary of this terminal, or returns null without an
     * admin.
     */
    public synchronized String getPrimaryId() {
	Admin admin = Admin.getAdmin();
	if (admin != null) {
	    String primaryId = admin.getDtuGrpPrimByDtuCID(terminalId, 
		"MULTIHEAD");
	    return primaryId;
	}
	else 
	    return null;
    }

    /**
     * Returns null after destroy or without an admin.
     */
    public RawToken getRawToken(String rawId) {
	if (destroyed)
	    return null;

	RawToken rawToken = null;
	Admin admin = Admin.getAdmin();
	if (admin != null) {
	    rawToken = admin.getRawToken(rawId);
	}
	return rawToken;
    }

    /**
     * Reloads the session types file when it has changed and looks up "<type>.start"; for type T
     * the key is "T.start". An unreadable file ends the process.
     */
    public String getServiceStartCommand(String serviceType) {
        sessionTypes = refreshProperties(
            Configuration.sessionTypesFileName, sessionTypes);

        if (sessionTypes == null) {
            Log.configError("Cannot read session types");
            System.exit(1);
        }
        return (String) sessionTypes.get(serviceType + ".start");
    }

    /**
     * Same as the start lookup, with the key "<type>.stop".
     */
    public String getServiceStopCommand(String serviceType) {
        sessionTypes = refreshProperties(
            Configuration.sessionTypesFileName, sessionTypes);
            
        if (sessionTypes == null) {
            Log.configError("Cannot read session types");
            System.exit(1);
        }

        return (String) sessionTypes.get(serviceType + ".stop");
    }

    public Terminal getTerminal() {
	return terminal;
    }

    public String getTerminalId() {
	return terminalId;
    }

    /**
     * Reads the token set from the terminal each time, so it fails once destroy has cleared the
     * terminal.
     */
    public String getTokenSet() {
	return terminal.getTokenSet();
    }

    /**
     * Reports whether a live record holds this terminal id.
     */
    public static int gotTerminal(String terminalId) {
        if (getByTerminalId(terminalId) == null) 
	    return TERMINAL_DOES_NOT_EXIST;

	return TERMINAL_EXISTS;
    }

    /**
     * Each Object is one launch permit, so nTickets is the number of init commands that may run at
     * once. The pool is replaced, not extended.
     */
    public static void initTickets(int nTickets) {

	tickets = new Vector(nTickets);

	for (int i = 0; i < nTickets; i++) {
	    tickets.addElement(new Object());
	}
    }

    public boolean isGroupManagerEnabled() {
	return Configuration.enableGroupManager;
    }

    /**
     * Idle means that the annotation x_idle holds the string "true"; after destroy getAnnotation
     * returns null, so the record is not idle.
     */
    private boolean isIdle() {
	String state;
	if ((state = (String) getAnnotation("x_idle")) != null &&
	    	state.equals("true"))
	    return true;
	return false;
    }

    public boolean isTerminated() {
	return (destroyed || terminated);
    }

    /**
     * Returns null after destroy.
     */
    public String mapModuleToGlobalName(String moduleKey) {
        if (!mutex.assert_()) {
            Log.unexpectedError("mapModuleToGlobalName::Assertion failed.");
            System.exit(1);
        }

        if (destroyed)
            return null;
        return mapModuleToGlobalNameImpl(moduleKey);
    }

    /**
     * The module key is first mapped through the names file to a raw token name. If the admin
     * knows a logical token for that raw name, the logical name is returned instead. Example: K
     * maps to R in the file and the admin maps R to L, giving L; without an admin the result is R,
     * and without a names file it is K.
     */
    private static String mapModuleToGlobalNameImpl(String moduleKey) {
	// map module key into a new raw token name
	// and then into a logical token name

	String newRawName = AuthRecord.rawTokenEquiv(moduleKey);
	Admin admin     = Admin.getAdmin();
	if (admin != null) {
	    String logicalName = admin.rawTokenIDtoLogicalTokenID(newRawName);
	    if (logicalName != null) {
		newRawName = logicalName;
	    }
	}
	return newRawName;
    }

    /**
     * Forwards the command and parameters to the client; returns false after destroy.
     */
    public boolean message(String cmd, Hashtable parms) {
        if (!mutex.assert_()) {
            Log.unexpectedError("message:: Assertion failed.");
            System.exit(1);
        }

	if (destroyed)
	    return false;

	Log.debug("AuthRecord.message(): command = " + cmd);
	Log.debug("AuthRecord.message(): param = " + parms);

	return (client.message(cmd, parms));
    }

    /**
     * Counts the records registered by terminal id.
     */
    public static int numberOfConnections() {
        return byTerminalId.size();
    }

    /**
     * Runs on the primary through the job queue after a secondary finishes its connRsp. It repeats
     * the primary-call connRsp so the session learns the updated member ports. If the primary
     * turns out to be destroyed, the secondary's terminal is closed so that it can reconnect.
     */
    public boolean primaryConnect(AuthRecord connRspSecondary) {
	Log.debug("AuthRecord::Primary connected:: " + connected);
        boolean rc = connRsp(true);
	// The secondary's terminal is closed only when connRsp returned true and the primary is
	// destroyed.
	if ((rc != true) || destroyed == false) return rc;
	if (connRspSecondary != null) 
	    if (connRspSecondary.terminal != null) {
		Log.debug("AuthRecord::primary destroyed. Recycle DTU ");
		connRspSecondary.terminal.close();
	    }
	return rc;
    }

    /**
     * Writes one begin...end block of key=value lines for this record into buf and flushes it.
     * Returns false, and writes nothing, once the record is destroyed.
     */
    private boolean putStatus(BufferedWriter buf, Terminal term)
        throws IOException {

        if (destroyed)
            return false;
	
	buf.write("begin");
	buf.newLine();

        buf.write("terminalId=" + term.getModel() +
			"." + term.getSerialNumber());
        buf.newLine();

        buf.write("terminalCID=" + terminalId);
	buf.newLine();

        buf.write("terminalModel=" + term.getModel());
	buf.newLine();

        if (firmware != null) {
            buf.write("firmware=");
	    // Firmware of the form "X,Boot:Y" is written as firmware=X and boot=Y. Without the marker
	    // the whole string goes to firmware, and boot is written as unknown.
	    int i = firmware.indexOf(",Boot:");
	    if (i == -1) {
		buf.write(firmware);
		buf.newLine();
		buf.write("boot=unknown");
	    }
	    else {
		buf.write(firmware.substring(0, i));
		buf.newLine();
		buf.write("boot=" + firmware.substring(i + ",Boot:".length()));
	    }
            buf.newLine();
        }

        buf.write("connected=" + connected);
	buf.newLine();


	buf.write("createTime=" + createTime);
	buf.newLine();

	buf.write("connectTime=" + connectTime);
	buf.newLine();
	
        buf.write("terminalIPA=" +
        	terminal.getIPAddressString());
	buf.newLine();
	
	// The UDP port is left out when terminal addresses are configured as secret.
	if (!Configuration.termAddrIsSecret) {
	    buf.write("udpPort=" + udpPort);
	    buf.newLine();
	}

        buf.write("terminalPort=" +
		terminal.renderPort());
	buf.newLine();

	// write local session params (if any)

	if (client != null) {
	    buf.write("LocalName=" + client.getLocalName());
	    buf.newLine();

	    buf.write("GlobalName=" + client.getGlobalName());
	    buf.newLine();
    
	    buf.write("ModuleName=" + client.getModuleName());
	    buf.newLine();
    
	    buf.write("SessionManagerId=" + client.getSessionManagerId());
	    buf.newLine();
	    
	    buf.write("ServiceInitCommand=" + client.getServiceInitCommand());
	    buf.newLine();
        }

	buf.write("tokenName=" + tokenName);
	buf.newLine();

	buf.write("clientCreated=" + clientCreated);
	buf.newLine();
    
	// write lifetime to write this report 

	buf.write("lifetime=" + (System.currentTimeMillis() - createTime));
	buf.newLine();

	// write annotations named

	Enumeration e = annotations.keys();

	// Only annotations whose keys start with "x_" are written. Their values are cast to String.
	while (e.hasMoreElements()) {
	    String k = (String) e.nextElement();
	    String v = (String) annotations.get(k);

	    if (k.startsWith("x_")) {
	        buf.write("annotation." + k + "=" + v);
	        buf.newLine();
	    }
	}

        if (destroyed) {
	    buf.write("destroyed=" + destroyed);
	    buf.newLine();
        }
	//
	// Terminal information 
	//
	// XX Locking
	buf.write(term.getTerminalStats());
	buf.newLine();

	// Group lines are written only for multihead members, using the group info captured by connect
	// or addSecondary.
	if (groupTerminalId != null) {
	    buf.write("MultiheadGroupName=" + groupInfo.getDtuGroupID());
	    buf.newLine();
	    buf.write("MultiheadTerminalIndex=" + groupInfo.getTerminalIndex(terminalId));
	    buf.newLine();
	    buf.write("MultiheadData=" + groupInfo.getPrivateData());
	    buf.newLine();
	    buf.write("MultiheadPrimary=" + isPrimary);
	    buf.newLine();
	}

        buf.write("end");
	buf.newLine();
	buf.flush();

	return true;
    }
    
    /**
     * Without a configured names file, an unreadable file or a mapping, the name comes back
     * unchanged.
     */
    private static String rawTokenEquiv(String tokenName) {
        // No file name, return passed name unchanged
        if (Configuration.namesFileName == null)
            return tokenName;
        nameMappings =
            refreshProperties(Configuration.namesFileName,
                              nameMappings);
        if (nameMappings == null)
            return tokenName;
        String namep = (String) nameMappings.get(tokenName);

        if (namep == null)
            return tokenName;
        else
            return namep;
    }

    /**
     * Adds the token name to dsmInfo, along with its type and id split at the first '.'. For
     * example "pseudo.abc" gives realType "pseudo" and realId "abc". It also adds the terminal's
     * token set and any stored login parameters, then sends redirectInf. A primary then redirects
     * every secondary with the same table. The result is false if any secondary's terminal has
     * disappeared.
     */
    public boolean redirect(Hashtable dsmInfo) {
	
	Log.debug("AuthRecord::Doing Redirect");

	if (destroyed) 
	    return false;

	dsmInfo.put("authtoken",  tokenName);
        dsmInfo.put("realType", tokenName.substring(0, 
					tokenName.indexOf(".")));
        dsmInfo.put("realId", tokenName.substring(
                        tokenName.indexOf(".") + 1, tokenName.length()));
	Hashtable userParams = terminal.getStoredParams();
	String rProps = RegisterKeys.tokenSetKey + "=" + getTokenSet();

	// Login parameters are added only when the terminal has stored an "auth" value.
	if (userParams != null && userParams.get("auth") != null) {
	    rProps = rProps + " " + RegisterKeys.authKey + "=" 
		+ userParams.get("auth") + " " + RegisterKeys.usernameKey + 
	    "=" + userParams.get("username") + " " + 
	    RegisterKeys.quickloginKey + "=" + userParams.get("quicklogin");
	}

	dsmInfo.put("redirectProps", rProps);

	if (send("redirectInf", dsmInfo) == false) {
	    return false;
	}
	if (isPrimary) { 
	    for (int i=0; i < secondaries.length; i++) { 
		AuthRecord syncAR = secondaries[i];
		Terminal   term = null;
		if (syncAR != null && syncAR != this) {
		    while ((term = syncAR.getTerminal()) != null) {
			term.lock();
			try {
		            if (term == syncAR.getTerminal()) { 
			        syncAR.redirect(dsmInfo);
			        break;
			    }
			} finally {
		           term.unlock();
			}
		    }
		    // A null terminal here means the secondary lost its terminal before it could be
		    // redirected.
		    if (term == null) {
			Log.notice("redirect: terminal object is null.");
			return false;
		    }
		}
	     }   
	}
	return true;
    }	


    /**
     * Keeps a Properties object per file and reloads it only when the file's modification time
     * differs from the time stored in its "=lastReadTime" entry. A missing or unreadable file
     * gives null, so callers lose the cached copy too. Example: with an unchanged mtime the same
     * object is returned without reading the file.
     */
    private static Properties refreshProperties(String filename,
        Properties props) {

        boolean mustRead = false;

        if (filename == null) {
            Log.configError("refreshProperties: no filename");
            return null;
        }

        File f = new File(filename);

        if (!f.exists()) {
            Log.configError("refreshProperties: file non-existent: " +
                filename);
            return null;
        }

        long currentLastModifed = f.lastModified();

        if (props != null) {

            // Time they were written
            long lastTimeRead = ((Long) (props.get("=lastReadTime"))).longValue();

            if (lastTimeRead != currentLastModifed) {
                mustRead = true;
            }
        }
        else {
            mustRead = true;
        }

        if (mustRead) {
            Log.debug("refreshProperties: rereading " + filename);

            InputStream s = null;
            try {
                s = new BufferedInputStream(new FileInputStream(f));
                props = new Properties();
                props.load(s);
                s.close();
            }
            catch (Exception t) {
                try { if (s != null) s.close(); } catch (IOException e) { }
                Log.configError("cannot read properties file:" + filename);
                return null;
            }
            // The stored value is the file's modification time, not the clock, so the comparison
            // above detects any change.
            props.put("=lastReadTime", new Long(currentLastModifed));
        }
		
        return props;
    }

    /**
     * Writes through the terminal; returns false after destroy.
     */
    public boolean send(String cmd, Hashtable parms) {

	if (destroyed)
	    return false;

	return terminal.write(cmd, parms);
    }

    /**
     * Ignored after destroy.
     */
    public void setClient(AuthenticationClient client) {
	if (!mutex.assert_()) {
            Log.unexpectedError("setClient:: Assertion failed.");
            System.exit(1);
	}

	if (destroyed)
	    return;

	this.client = client;
    }

    /**
     * A null controller removes the tag. A null tag throws. After destroy the call does nothing.
     */
    public void setController(String tag, Controller c) throws Exception{

       if (destroyed)
	   return;
        
       if (tag == null) {
	   throw (new Exception("Controller is not tagged."));
       }
        
       if (c != null) {
           taggedControllers.put(tag, c);
	   Log.debug("AR: controller added: tag = " + tag +  " control = " + c);
       }
       else {
	   taggedControllers.remove(tag);
       }
    }


    /**
     * Stores sec at the index where secondaryId appears in the group's CID list. Returns false
     * when this record has no group or the id is not listed.
     */
    private boolean setSecondary(String secondaryId, AuthRecord sec ) {
	int id = -1;

	if (groupInfo == null)
	    return false;

	String cids[] = groupInfo.getDtuCIDs();
	for (int i = 0; i < cids.length; i++) {
	    if (secondaryId.equals(cids[i])) {
		// Position of secondary
	        id = i;
		break;
	    }
	}
	if (id == -1) return false;
	// XX Locking
	secondaries[id] = sec;
	return true;
    }


    public void setTokenState(boolean tokenIn) {
        this.tokenIn = tokenIn;
    }

    /**
     * Runs once: it creates the shared queue and looks up primaryConnect by reflection. A failed
     * lookup ends the process.
     */
    private static void startJobQGroup() {
	if (jobQGroup)
	    return;
	Log.debug("Initializing JobQGroup");
        jobQueue = new JobQueue("JobQGroup");
        try {
            m_primaryConnect = AuthRecord.class.getMethod("primaryConnect",
                new Class[] {AuthRecord.class});
        }

        catch (NoSuchMethodException t2) {
            Log.configError("Cannot get AuthRecord.primaryConnect method" + t2);
             System.exit(1);
        }
	jobQGroup = true;
	Log.debug("JobQGroup Initialized");
    }

    /**
     * Reports from a snapshot of the terminal-id table, so records added or removed meanwhile do
     * not disturb the loop. A null criterion reports every record. "terminalCID=X" reports one
     * record. "tokenName=T" reports every record with that token and stops after the first
     * standalone match, since group members share a token name. Any other field, or a criterion
     * without a value, writes nothing.
     */
    public static void status(OutputStream out, String criterion) 
        throws IOException {
	Hashtable copy = (Hashtable) byTerminalId.clone();

	// no constraint, so report on all live sessions
	if (criterion == null) {
	    Enumeration e = copy.elements();
	    while (e.hasMoreElements())
	        statusImpl(out, (AuthRecord) e.nextElement());
	    return;
	}

	// otherwise process criteria that are understood by brute force
	StringTokenizer testTokens = new StringTokenizer(criterion, "=");
        try {
	    // desired value of required parameter, hopefully
	    // specified in the likely (or probable) order
	    String field   = testTokens.nextToken();
	    String value    = testTokens.nextToken();

	    if (field.equalsIgnoreCase("terminalCID")) {
	        AuthRecord auRec = (AuthRecord) copy.get(value);
		statusImpl(out, auRec);
	    }
	    else if (field.equalsIgnoreCase("tokenName")) {
	        Enumeration e = copy.elements();
	        while (e.hasMoreElements()) {
		    AuthRecord auRec = (AuthRecord) e.nextElement();
		    if (value.equals(auRec.tokenName)) {
			statusImpl(out, auRec);
			// Check if its a single Primary/Secondary terminal
			if (auRec.isPrimary == false &&
			    auRec.primary == null)
			    return;
		    }
		}
		return;
	    }
	    else
		return;
        }
	catch (NoSuchElementException exc0) {}
    }

    /**
     * Renders the record in ISO-8859-1 into memory under its terminal lock and copies the bytes to
     * out only when putStatus succeeds. A record without a terminal writes nothing.
     */
    private static void statusImpl(OutputStream out, AuthRecord auRec)
	throws IOException {
	//
	// If there is a terminal record, report it
	//
	if (auRec == null) return;

	ByteArrayOutputStream bo = new ByteArrayOutputStream(1500);
	BufferedWriter buf = null;

        try {
	    buf = new BufferedWriter (
	        new OutputStreamWriter(bo, "8859_1") // XXX what encoding is used
					// for data returned by readLine??
	    );
	}
	catch (UnsupportedEncodingException t0) {
	    Log.configError("during status: " + t0);
	    return;
	}

	Terminal term = auRec.getTerminal();
	if (term != null) {
	    // Tranfers the information to buffer with lock and unlock
	    term.lock();
	    try {
		if (auRec.putStatus(buf, term)) {
		    bo.writeTo(out);
		    out.flush();
		}
	    } finally {
		term.unlock();
	    }
	}
    }

    /**
     * Works from a snapshot of the terminal-id table. Each record is checked under its terminal
     * lock, and records without a terminal are skipped.
     */
    public static void syncTerminalGroups (Hashtable ptIdToGrpMap, Hashtable grpMap) throws
	IOException {
	Hashtable copy = (Hashtable) byTerminalId.clone();
	// Iterate all previous AR's in the table and 
	// reset old primaries if any.
	Enumeration e = copy.elements();
	while (e.hasMoreElements()) {
	    AuthRecord auRec = (AuthRecord) e.nextElement();
	    Terminal   terminal = auRec.getTerminal();
	    if (terminal == null) 
		continue;
	    terminal.lock();
	    try {
	        auRec.doSync(ptIdToGrpMap, grpMap);
	    } finally {
		terminal.unlock();
	    }
	}
    }

    /**
     * Runs one queued job. The entry's param is the target record, usually a primary, and its
     * terminal stays locked while the method is invoked by reflection. Access and invocation
     * failures and missing classes end the process. Other exceptions are stored in the entry. done
     * is set under the entry's monitor after the terminal is unlocked.
     */
    public void taskEvent(Object t) {
        JobQueueEntry entry = (JobQueueEntry) t;
	Log.debug("AuthRecord.taskEvent:: locking terminal");
	Terminal terminal = ((AuthRecord) entry.param).getTerminal();
	if (terminal == null) {
	    Log.unexpectedError("AuthRecord.taskEvent:Terminal is null. returning.");
	    return;
	}
	terminal.lock();
        synchronized (entry) {
            try {
                entry.result = entry.method.invoke(entry.param, entry.args);
            } catch (IllegalAccessException e) {
                Log.unexpectedError("AuthRecord:taskEvent " + entry.method + " " +
                    entry.args + " " + e);
                System.exit(1);
            } catch (InvocationTargetException e1) {
                System.out.println(e1.getTargetException());
                Log.unexpectedError("AuthRecord:taskEvent: " + entry.method + " " +
                    entry.args + " " + e1.getTargetException());
                System.exit(1);
            } catch (NoClassDefFoundError e2) {
                Log.unexpectedError("AuthRecord:taskEvent: " + entry.method + " " +
                    entry.args + " " + e2);
                System.exit(1);
            } catch (Exception e3) {
                entry.exception = e3;
                if (!entry.sync)
                    Log.unexpectedError("AuthRecord:taskEvent: " + e3);
            } finally {
                Log.debug("AuthRecord.taskEvent:: releasing terminal");
                terminal.unlock();
            }
            entry.done = true;
        }
    }

    /**
     * Skips the teardown while the record is not idle and its token still has an active session
     * id. Otherwise it enables a terminal with a pending action, disconnects (which also destroys)
     * and then marks the record terminated.
     */
    public void terminate(int join, boolean forceHeartBeat) {
	Log.debug("terminate: " + tokenName + " join=" + join);
	if (!mutex.assert_()) {
            Log.unexpectedError("terminate:: Assertion failed.");
            System.exit(1);
	}

	if (destroyed)
	    return;

	if (!isIdle() && 
	        SessionManager.readActiveSessionId(tokenName) != null) {
	    Log.debug("terminate: session still configured: " + tokenName);
	    return;
	}

        // Enable the terminal if an action is pending before disconnecting

	if (terminal.isActionPending())	{
            terminal.enable();
	}		

	disconnect("session terminated", true);
	terminated = true;
    }

    /**
     * Lists terminal id, token name and controller tags, and adds "defunct" after destroy.
     * Newlines are replaced by '/' so that the result fits on one log line.
     */
    public String toString(){
	StringWriter strw = new StringWriter();
	BufferedWriter buf = new BufferedWriter(strw);
	try {
	    if (destroyed) {
	        buf.write("defunct");
		buf.newLine();
	    }
	
	    buf.write("terminalId=" + terminalId);
	    buf.newLine();

	    buf.write("tokenName=" + tokenName);
	    buf.newLine();

	    if (taggedControllers != null) {
               Enumeration enumTaggedKeys = taggedControllers.keys();
               while (enumTaggedKeys.hasMoreElements()) {
        	   String tag = (String) enumTaggedKeys.nextElement();
		   buf.write("Controller : " + tag);
		   buf.newLine();
               }
            }
	    else {
	        buf.write("No tagged controllers");
	    }
	    buf.flush();
	}catch(Exception e){
	    return("AuthRecord--cannot-toString!");
	}
	return strw.toString().replace('\n', '/');
    }
    
    /**
     * The prefix is built on the first call from the "prefix" system property and the current
     * time, and the counter grows by one for each call. Example: with prefix "p" and a time of
     * 1000, the names are "p.1000.1", "p.1000.2" and so on; without the property, "1000.1".
     */
    private static synchronized String uniqueTransientName() {
        if (uniquePrefix == null) {
            StringBuffer buf;
            String prefix = (String) System.getProperties().get("prefix");

            if (prefix != null)
                buf = new StringBuffer(prefix).append(".");
            else
                buf = new StringBuffer();
                    
            buf.append(System.currentTimeMillis()).append(".");
		    
            uniquePrefix = buf.toString();
        }

        uniqueNumber += 1;

        return uniquePrefix + uniqueNumber;
    }
}
