package auth.utauthd;

import auth.admin.Admin;
import auth.protocol.AuthWriter;
import auth.protocol.Protocol;
import auth.sdk.AuthenticationClient;
import auth.sdk.Log;
import auth.sdk.Task;
import auth.sdk.TaskListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Connection to a single terminal.
 * Receives socket events from WatchIO and alarm events from the alarm queue;
 * callers of callback methods should get the lock on this.
 */

public final class Terminal implements WatchIOListener,
                                       TaskListener {
    /**
     * Set only after the network check passes; close() clears it, which ends the readMessages loop
     * and makes write() return false.
     */
    private boolean valid = false;
    private int tagCtr = 0;
    private String msgTag;
    private boolean protocolErrorPending = false;
    private AuthRecord ar = null;
    private SmartCardID scId = null; // initialized on demand
    private boolean scDone = false;	// reinitialized after completion
    private AuthWriter out = null;
    private BufferedInputStream in;
    private InputStreamReader reader;
    private Socket s;
    private String address;
    private InetAddress ipAddress; // internet protocol address
    private int ipPort;
    private String lastInsertToken = null;
    /**
     * Holds text after the last newline until the rest of the line arrives; set to null whenever a
     * message is rejected.
     */
    private String buffer = null;	// input buffer for partial reads
    private WatchIORequest wior = null;

    /**
     * Token sequence number reported by the terminal with the last
     * insert event.
     */
    private int tokenSeq = 0;

    /**
     * Default used when the terminal sends no namespace, so AR names become "IEEE802." followed by
     * the serial number.
     */
    private static final String NAMESPACE = "IEEE802";

    // fields which together define the peer

    private String model = null;	// HW=model
    private String sn = null;	// HW.SN=sn
    private String namespace = null;

    // auth and firmware stats
    private long pktCount = 0, lossCount = 0;
    private float connTime = 0, idleTime = 0;
    private long byteCount = 0;

    private String startRes = null, initState = null;
    private Hashtable storedParams = null;
    private boolean actionPending = false;

    /* 
     * Need to read a possibly changing file for knowing which networks
     * are allowed to connect.  The ipaddr will have to be anded with
     * the netmask of the network in order to be compared against the
     * list.  The netmasks are found in /etc/inet/netmasks.
     */
    private static File networksFile = null;
    private static File netmasksFile = null;
    private static long networksModTime = 0L;
    private static long netmasksModTime = 0L;
    /**
     * Maps network number to netmask, both as values from addrToLong; a tagged network with no
     * netmasks line keeps mask 0.
     */
    private static Hashtable legalNetworks = null;
    private static long lastReadTime = 0L;
    private static Object connectionCounterLock = new Object();
    private static int connectionCounter = 0;
    private String debugName = null;

    /**
     * Moves from OK to PENDING on a keep-alive timer; any successful read resets it to OK, and a
     * second timer with no read in between closes the connection.
     */
    private int keepAliveState = KEEPALIVE_OK;
    private static final int KEEPALIVE_OK = 0;
    private static final int KEEPALIVE_PENDING = 1;
    private static final int KEEPALIVE_ERROR = 2;
    int errorCount = 0;
    /**
     * Limit on consecutive POLLIN wakeups that find nothing available; one more closes the socket.
     */
    static final int MAXERRORS = 1000;
    private Mutex mutex = new Mutex();
    
    // comma-separated set of tokens presented by the terminal
    private StringBuffer tokenSet = null;

	// when hardware comes as corona, change the string to be SunRay
    private final String CORONA_NAME = "corona";
    private final String SUNRAY_NAME = "SunRay";
    
    /*
     * Required locks:
     * + lock(mutex) - valid, actionPending, keepAliveState, 
     *                 errorCount, tagCtr, protocolErrorPending, 
     *                 buffer, ar, lastInsertToken,
     *                 wior, scDone, storedParam, tokenSet  
     */
    
    public Terminal(Socket s, String msgTag) throws Exception {
		// A refused connection returns with valid still false; with a positive noClaimSleepTime
		// the error is delayed through the alarm queue, otherwise it is sent and the socket closed
		// at once.
		if (s == null) { // sanity
		    throw new Exception("Terminal instantiated with null");
		}
		this.msgTag = msgTag;
		this.s = s;
		this.ipAddress = s.getInetAddress();
		this.ipPort = s.getPort();
		this.address = ipAddress.getHostAddress();
		this.in = new BufferedInputStream(this.s.getInputStream());
		// ISO-8859-1 maps each byte to one char, so protocol text passes through byte for byte.
		this.reader = new InputStreamReader(this.in, "8859_1");
		this.out = new AuthWriter(this.s.getOutputStream());

		Log.debug("Terminal:: creating terminal object .. getting lock");
		// Held across setup because protocolError, queueProtocolError and close all require the
		// mutex.
		this.lock();
		try {
		try {
			/*
			 * Disable Nagle's algorithm.
			 */
		    s.setTcpNoDelay(true);
		    this.s.setSoTimeout(Configuration.timeout);
		/*
		 * Verify the network against the list of allowed
		 * networks to see if the new connection should be refused.
		 */
		if (!isNetworkAllowed(ipAddress)) {
		    Log.unexpectedError("Connection from " + address
					+ " is not allowed");
		    if (Configuration.noClaimSleepTime > 0L) {
			this.queueProtocolError(Configuration.noClaimSleepTime,
						"networkNotAllowed");
			return;
		    } else {
			this.protocolError("networkNotAllowed");
			return;
		    }
		}
		// Getters return null until this point, so a refused connection never reports its address.
		this.valid = true;
		/*
		 * need to increment a connection counter so that
		 * threads have unique names
		 */
		Terminal.connectionCounter += 1;
		// The third accepted connection is named "Terminal3".
		this.debugName = "Terminal" + Terminal.connectionCounter;
		this.wior = new WatchIORequest(this.s, (short) 1, this,
						true, this.debugName);
		this.wior.setTimeout(Configuration.timeout);
		WatchIO.add(this.wior);
		} catch (SocketException se) {
		    Log.unexpectedError(this.s+" Cannot set socket timeout: "+se);
		    this.close();
		    return;
		}
	    } finally {
		Log.debug("Terminal:: releasing lock after create terminal");
		this.unlock();
	    }
    }

	/**
 * Adds the token to the token set. A comma will be inserted before
 * the token unless the token set is empty.  Only one copy of a token
 * will be added.
 *
 * @param token pre-escaped token to add
 */
public void addToTokenSet(String token) {
	if (tokenSet == null || tokenSet.length() == 0) {
	tokenSet = new StringBuffer(token);
	return;
	}
	
	// look for the token already in the set
	if (("," + tokenSet + ",").indexOf("," + token + ",") != -1) 
	return;
	// Reached only when the comma-wrapped search found no whole entry: in "a.1,b.2" the token "a"
	// is absent but "b.2" is present.
	tokenSet.append("," + token);
}
    /**
     * Convert the dotted IP address to an integer for comparison.
     */
    private static Long addrToLong(String addr) {
		long result = 0L;
		StringTokenizer tok = new StringTokenizer(addr, ".");
		while (tok.hasMoreElements()) {
		    result = ((result << 8)
			      | Integer.parseInt(tok.nextToken()));
		}
		result &= 0xffffffff;
		return (new Long(result));
    }

    /**
     *
     * Internal protocol dispatch method
     */

    private boolean alreadyHasAR(String command, Hashtable params) {
	// Returning false makes readMessages close the connection; true keeps it open.
	Log.debug("In already hasAR");
	/*
	 * Handle the authenticator being terminated.
	 */
	if (ar.isTerminated()) {
	    if (ar != null) {
		Hashtable discParams = new Hashtable();
		discParams.put("cause", "terminated");
		// A terminated AR that rejects the discReq is dropped; false is returned either way, so
		// the connection closes.
		if (!ar.message("discReq", discParams)) {
		    ar = null;
		}
	    }
	    return false;
	}
	if (command.equals("controlRsp")) {
	    ar.controlRsp(params);
	    return true;
	}
	if (command.equals("connRsp")) {
	    String terminalPN = (String) params.get("pn");
	    // The AR's answer decides whether the connection stays open.
	    return (ar.connRsp(terminalPN));
	}
	if (command.equals("discRsp")) {
	    /*
	     * harmless mismatch
	     */
	} else if (command.equals("infoReq") || command.equals("infoRsp")) {
	    if (!ar.message(command, params)) {
		ar = null;
	    }
	} else if (command.equals("discReq")) {
	    if (!ar.message(command, params)) {
		ar = null;
	    }
	    /*
	     * If they've told us that they want to go away, let's
	     * do it.
	     */
	    String cause = (String) params.get("cause");
	    // A redirect disconnect closes this connection; any other cause keeps it open for the next
	    // insert.
	    if ((cause != null) && (cause.equals("redirect"))) {
		return (false);
	    } else {
		return (true);
	    }
	} else {
	    protocolError("invalid message: " + command);
	    return false;
	}
	return true;
    }

    /**
     * Returns the IP address of the connected terminal.
     */
    public InetAddress authIpa() {
	return (ipAddress);
    }

    /**
     * Returns the IP port of the connected terminal.
     */
    public int authPort() {
     return (ipPort);
    }



    /**
     * Process smartCard messages. Pass on to SmartcardID.process()
     */
    private boolean checkSmartCardMsg(String command, Hashtable params) {
	// Returns false only when the SmartCardID cannot be created or processing throws. A true
	// return with scDone false means the card exchange is still in progress. An infoReq without
	// event throws NullPointerException, which is caught below as a false return.
	try {
	    if (command.equals("infoReq")) { 	// smartCard message
		String event = (String) params.get("event");
		if (event.equals("insert")) {
		    if (scId == null) { 
			try {
			    createSmartCardID(this, Configuration.scConfigData,
		    			      Configuration.terminalTokens);
			}
			catch (Exception e) { // if smartcardid creation fails
			    return false;
			}
		    }
		    scDone = processSmartCardMessage(command, params);
		}
		if (event.equals("remove")) {
		    boolean ret = true;
		    // A remove with no SmartCardID counts as finished.
		    if (scId != null) {
			ret = processSmartCardMessage(command, params);
		    }
		    scDone = ret;
		}
	    } else if (command.equals("infoSmartCard")) {
		// infoSmartCard is accepted only after an insert has created the SmartCardID.
		if (scId == null) {
		    Log.unexpectedError("Terminal.checkSmartCardMsg:(1): SmartCardID is null");
		    scDone = false;
	    		return false;
		}
		scDone = processSmartCardMessage(command, params);
	    }
	    return true;
	} catch (Exception e) {
		Log.unexpectedError("Terminal.checkSmartCardMsg: " + e);
			return false;
		}
    }

    /*
     * No module claimed the token.  An unclaimed insert is answered
     * with a protocol error; anything else just drops the AR.
     */
    private boolean cleanup(String command, Hashtable params) {
	// Returning true with a queued error keeps the socket open until the alarm fires; false means
	// protocolError has already closed it.
	String event = (String) params.get("event");
	if (command.equals("infoReq") && event != null && event.equals("insert")) {
	    String msg = "unclaimed token from: "
			 + address
			 + " sent: "
			+ params;
	    if (Configuration.noClaimSleepTime > 0L) {
			queueProtocolError(Configuration.noClaimSleepTime, msg);
			return true;
	    } else {
			protocolError(msg);
			return false;
	   }
		}
	// ar is non-null here because requireNewAR calls this only after setupAR succeeded.
	ar.destroy();
	ar = null;
	return true;
    }

	public void clearTokenSet() {
	tokenSet = new StringBuffer("");
	}

    /**
     * Closes the connection and releases the AR.
	 */
	public void close() {
	Log.debug("Terminal.close: BEGIN"); 
	// must acquire lock on this();
	if (!mutex.assert_()) {Log.unexpectedError("close:: Does not have required locks!"); System.exit(1);}
		if (ar != null) {
		ar.destroy();
		ar = null;
	}

		valid = false;
		// s is nulled after closing, so a second close skips the socket work.
		if (s != null) {
			disable();
			try {
		    	this.s.close();
			} catch (IOException ioe) {
			    Log.unexpectedError("Terminal.close: "+ioe);
		    	System.exit(1);
			}
			s = null;
		}
		in = null;
		out = null;
		address = null;
		this.wior = null;
    }

    /**
     *
     * Internal protocol dispatch method.
     * Dispatches to requireNewAR when there is no live AR, else to alreadyHasAR.
     */
    private boolean continueProcess(String command, Hashtable params) {
		// A terminated AR is dropped first, so the message is handled as if none existed.
		boolean rc = true;
	if (ar != null) {
	    if (ar.isTerminated()) {
			ar = null;
		}
		}
		if (ar == null) {
			rc = requireNewAR(command, params);
		} else {
			rc = alreadyHasAR(command, params);
		}
		return (rc);
    }

    /** 
     * create a SmartCardID object
     */
    private void createSmartCardID(Terminal t, Vector scConfigData, Vector terminalTokens) throws Exception {
	try {
		    // Each SmartCardID gets its own tag from getUniqueTag.
		    scId = new SmartCardID(t, scConfigData, terminalTokens, getUniqueTag());
	    Log.debug("Terminal.createSmartCardID(): SmartCard object created: "+scId);
	  }
	catch (Exception e) {
	Log.unexpectedError("Terminal.createSmartCardID(): new SmartCardId() failed "+e);
	    throw e;
	  }
		}

	public void disable() {
	if (!mutex.assert_()) {Log.unexpectedError("disable:: Does not have required locks!"); System.exit(1);}
		// Stops WatchIO from reporting events for this socket; the caller must hold the mutex.
		WatchIO.remove(wior);
    }

	public void enable() {
	if (!mutex.assert_()) {Log.unexpectedError("enable:: Does not have required locks!"); System.exit(1);}
		WatchIO.add(wior);
    }

    /**
     * Return the IP address and port of the connection
     * formatted as "address/port".
     *
     * @return the formated address or null if invalid
     */
    public String getAuthIPAandPortString() {
	// Returns null both when the lock is not held and after close; otherwise the format is
	// address, slash, port.
	if (!mutex.assert_()) {Log.unexpectedError("getAuthIPAandPortString:: Does not have required locks!"); return null;}
		if (valid) {
			return (address + "/" + ipPort);
		} else {
			return (null);
		}
    }

    /**
     * Return the IP port of the connection.
     *
     * @return the port or null if invalid
     */
    public String getAuthPortString() {
    	if (!mutex.assert_()) {Log.unexpectedError("getAuthPortString:: Does not have required locks!"); return null;}
		if (valid) {
			return (Integer.toString(ipPort));
		} else {
			return (null);
		}
    }

    public String getIPAddressString() {
    	if (!mutex.assert_()) {Log.unexpectedError("getIPAddressString:: Does not have required locks!"); return null;}
	if (valid) {
	    return (address);
	}
	return (null);
    }

    public String getInitialState() {
	return initState;
    }

    public String getModel() {
	return model;
    }

    public String getNamespace() {
	return namespace;
    }

    public String getResolution() {
	return (startRes);
    }

    public String getSerialNumber() {
	return (sn);
    }

    public Hashtable getStoredParams() {
	return (storedParams);
    }

    public String getTerminalStats() {
	if (!mutex.assert_()) {Log.unexpectedError("getTerminalStats:: Does not have required locks!"); return null;}
	StringBuffer ret = new StringBuffer();
	ret.append("terminalPackets=" + pktCount);
	ret.append("\nterminalLostPackets=" + lossCount);
	ret.append("\nterminalConnectTime=" + connTime);
	ret.append("\nterminalIdleTime=" + idleTime);
	ret.append("\nterminalBytes=" + byteCount);
	return (ret.toString());
    }

	public String getTokenSet() {
	// Usable only after addToTokenSet or clearTokenSet has run, since tokenSet starts as null.
	return tokenSet.toString();
	}

   /**
     * Generate a unique tag for debug and trace purposes
     *
     * @return unique tag for this terminal
     */
    public synchronized String getUniqueTag() {
	StringBuffer sb = new StringBuffer();
	sb.append(msgTag);
	sb.append(":");
	sb.append(Integer.toHexString(tagCtr++));
	return (sb.toString());
    }

    /**
     * Must run before the first connection when allowLANConnections is off, since updateLegalNets
     * dereferences the File fields.
     */
    static public void init() {
	/*
	 * one time information
	 */
	// Read in the list of allowed networks for authenticating clients
	Terminal.networksFile = new File("/etc/inet/networks");
	Terminal.netmasksFile = new File("/etc/inet/netmasks");
	// lastReadTime stays 0, so the first updateLegalNets rereads both files whenever they have a
	// positive modification time.
	Terminal.networksModTime = Terminal.networksFile.lastModified();
	Terminal.netmasksModTime = Terminal.netmasksFile.lastModified();
	Terminal.legalNetworks = Terminal.readLegalNets();
    }

    /**
     * Track the last inserted token of this terminal and report
     * insert and remove events to the admin.
     *
     * @param params the complete message from the appliance
     */
    private void insertRemove(Hashtable params) {
	String event = (String) params.get("event");
	/*
	 * Check for requisite fields
	 * Assign other fields based on event.
	 */
	if (event == null) {
	    return;
	}
	// only an insert's type and id are saved as rawType and rawId
	boolean insert = event.equals("insert");
	// For insert, the pre-redirect type and id saved by process() are reported, not the values
	// after any rewrite.
	String type = (String) params.get(insert ? "rawType" : "type");
	if (type == null) {
	    type = "unknown";
	}
	String id = (String) params.get(insert ? "rawId" : "id");
	if (id == null) {
	    id = "unknown";
	}
	String authTk = type + "." + id;
	String previousToken = lastInsertToken;
	// Updated even when no Admin exists, because requireNewAR and the card.0 substitution read it.
	lastInsertToken = authTk;
	Admin admin = Admin.getAdmin();
	if (admin == null) {
	    return;
	}
	String hwtype = (String) params.get("hw");
	if (hwtype == null) {
	    hwtype = "unknown";
	}
	String sn = (String) params.get("sn");
	if (sn == null) {
	    sn = "unknown";
	}
	String terminal = hwtype + "." + sn;
	String authModule = "n/a";
	// Admin events from here carry no module name or sequence number.
	int tkSeq = -1;
	long time = System.currentTimeMillis();
	if (event.equals("insert")) {
	    admin.userEvent(authTk,
				    terminal,
				    authModule,
				    tkSeq,
				    "insert",
					     time);
		} else if (event.equals("remove")) {
		    /*
		     * If the user removes a pill, then the terminal
		     * claims that the token was [card.0], which is
		     * not true.  Report the last inserted token instead.
		     */
		    if (authTk.equals("card.0")) {
			if (previousToken != null) {
			    authTk = previousToken;
			}
		    }
		    // After a remove, no token is remembered until the next insert.
		    lastInsertToken = null;
	    admin.userEvent(authTk,
				    terminal,
				    authModule,
				    tkSeq,
				    "remove",
					     time);
	} else {
	    admin.userEvent(authTk,
				    terminal,
				    authModule,
				    tkSeq,
				    "unknown",
					     time);
	}
    }

    /**
     * Return true when the terminal is waiting for a smart card
     * to be reinserted before performing a renegotiation
     */
    public boolean isActionPending() {
	return (actionPending);
    }

    /**
     * Failures in the networks list terminate the daemon rather than admit or refuse the
     * connection. A /16 mask keeps the top 16 bits, so addresses that differ only in their last
     * two octets match the same network.
     */
    private static boolean isNetworkAllowed(InetAddress ipa) {
	if (Configuration.allowLANConnections) {
	    return (true);
	}

	if (!Terminal.updateLegalNets()) {
	    Log.configError("Unable to update legal networks list");
	    System.exit(1);
	}

	if (Terminal.legalNetworks == null) {
	    Log.configError("Missing legal networks list");
	    System.exit(1);
	}

	Long addr = Terminal.addrToLong(ipa.getHostAddress());
	Enumeration e = Terminal.legalNetworks.keys();
	while (e.hasMoreElements()) {
	    Long network = (Long) e.nextElement();
	    Long mask = (Long) Terminal.legalNetworks.get(network);
	    if ((addr.longValue() & mask.longValue())
		== (network.longValue())) {
		return (true);
	    }
	}
	return (false);
    }
    

    // public access for locking on this Object
	public void lock() {
	// A detected deadlock terminates the daemon.
	try {mutex.lock();}
    catch (DeadlockException deadlockException) {
	  Log.unexpectedError( deadlockException.getMessage() );
	  deadlockException.printStackTrace();
	  Log.notice("System error !!! Server exiting.");
	  System.exit(1);
	  }
    }

    /**
     * Method to break out of standard authentication path and 
     * implement second-level processing of smart card msg
     */
     private String moreSmartCardProcessing(String command, Hashtable params) {
         // Turns a finished infoSmartCard into infoReq so the normal AR path handles it. A remove
         // also drops scId, so the next insert builds a new one.
         if (command.equals("infoSmartCard")) {
	  // if tk is a smartcard and rsp is standard rsp, 
	  // prepare generic info msg for login_cmd
	  Log.debug("Terminal.moreSmartCardProcessing: change to infoReq from "+command);  
           command = "infoReq";
	   }
	// destroy scId on remove 
	if (command.equals("infoReq")) {
	    String event = (String) params.get("event");
	    if (event.equals("remove"))  {
		scId = null;
		}
	    }
      return command;
      }

    /**
     * Returns false to make readMessages close the connection. A non-numeric statistic throws, and
     * readMessages then closes the connection.
     */
    private boolean process(String command, Hashtable params) {
	
	Log.debug("PROCESS: " + command  + params);
	// keep alive packet
	if (command.equals("keepAliveReq")) {
		// give the smartcard id a timer tick
	startSmartCardIDTimer();
	    if (write("keepAliveCnf", null) == false) {
		Log.unexpectedError("cannot send keepAliveCnf");
		return (false);
	    }
	    if (params.get("pktCount") != null) {
		pktCount = Long.parseLong((String) params.get("pktCount"));
	    }
	    if (params.get("lossCount") != null) {
		lossCount = Long.parseLong((String) params.get("lossCount"));
	    }
	    if (params.get("byteCount") != null) {
		byteCount = Long.parseLong((String) params.get("byteCount"));
	    }
	    if (params.get("idleTime") != null) {
		idleTime = Float.parseFloat((String) params.get("idleTime"));
	    }
	    if (params.get("connTime") != null) {
		connTime = Float.parseFloat((String) params.get("connTime"));
	    }
	    return (true);
	}

	if (command.equals("keepAliveRsp")) {
		return (true);
	}

	if (params.get("terminalIPA") == null) {
	    /*
	     * Tag the message with the terminal's address.
	     */
		   params.put("terminalIPA", address);
	}

	if (command.equals("infoReq")) {
	    String event = (String) params.get("event");
	    // An infoReq must carry event; without it the NullPointerException ends with readMessages
	    // closing the connection.
	    if (event.equals("insert")) {
			String tokenSeqStr = (String) params.get("tokenSeq");
			if (tokenSeqStr != null) {
			    tokenSeq = Integer.parseInt(tokenSeqStr);
			}
			startRes = (String) params.get("startRes");
			initState = (String) params.get("initState");
		/*
		 * Save the unchanged type and id
		 * if there is a real redirect we
		 * will need those later.
		 */
		params.put("rawType", params.get("type"));
		// Saved before the redirect rewrite below can replace type and id.
		params.put("rawId", params.get("id"));
	    }
	}

	// False means the SmartCardID could not be created or failed.
	if (!checkSmartCardMsg(command, params)) {
	    return (false);
	}
	if (command.equals( "infoReq" ) || command.equals("infoSmartCard" )) {
	    if (scId != null) {
	    // Messages are swallowed while the card exchange is unfinished; the AR sees nothing until
	    // scDone is true.
	    if (scDone == false) { 
		Log.debug("Terminal.process: Still processing smartcard");
		return (true);
		}
	      command = moreSmartCardProcessing(command, params );	
		// Re-saved so that rawType and rawId reflect the params as they stand after the card
		// exchange.
		params.put("rawType", params.get("type"));
			params.put("rawId", params.get("id"));
				Log.debug("Terminal.process: Done processing smartcard");
		}
	}
		/*
	 * Fix up the redirects here.
	 */
	String event = (String) params.get("event");
	String cause = (String) params.get("cause");

	// command is tested first, so messages without an event never reach event.equals.
	if (command.equals("infoReq")
	    && event.equals("insert")
	    && cause != null
	    && cause.equals("redirect")) {
	    if (Configuration.acceptRedirectToken) {
		/*
		 * We are accepting redirects and this is a
		 * redirect token.
		 * Put the real type and id into the params.
		 */
				if (params.get("realType") != null
				    && params.get("realId") != null) {
				    // Only replaced when both real values are present.
				    params.put("type", params.get("realType"));
				    params.put("id", params.get("realId"));
				}
			Log.debug("Terminal::"
		      + " Redirected message, Token is now : "
		      + params.get("type")
		      + "."
		      + params.get("id"));
	    }
	}

	if (command.equals("infoReq")) {
	    //
	    // Build the admin event message and send it off
	    //
	    insertRemove(params);
		/*
	     * Save these params for a later pending action.
	     */
	    setStoredParams(params);
	     // An accepted redirect carrying a tokenSet fills the set. An accepted redirect without
	     // one, or a missing cause, leaves the set as it is. Any other cause clears it.
	     if (cause != null) {
			if (cause.equals("redirect")) {
		if (Configuration.acceptRedirectToken) {
						if (params.get("tokenSet") != null) {
				    setRedirectedTokenSet((String) params.get("tokenSet"),
							   params);
		}
			} else {
			    clearTokenSet();
		}
			} else {
		clearTokenSet();
	    }
		}
	}
	return (continueProcess(command, params));
    }

    /** 
     * process smartcard messages. Pass on to SmartcardID.process()
     */
    private boolean processSmartCardMessage(String command, 
	    Hashtable params) throws SmartCardIDException {
	
	    Log.debug("Terminal.processSmartCardMessage(): process smartcard");
	    try {
		// On failure scId is cleared, so the next insert creates a new SmartCardID.
		scDone = scId.process(command, params);
	Log.debug("Terminal.processSmartCardMessage: SmartCard.process() returns : "+scDone);
	    }
	    catch (SmartCardIDException e) {
	Log.unexpectedError("Cannot obtain SmartCard ID: "+e.getMessage());
	scId = null; // retry next time
	scDone = false;
	throw e;  // return error
	    }
	    return scDone;
    	} 
    /**
     * Report a protocol error to the terminal and close the connection.
     */
    public void protocolError(String msg) {
	if (!mutex.assert_()) {Log.unexpectedError("protocolError:: Does not have required locks!"); return;}
		// The connection is closed even when sending the error fails.
		Log.unexpectedError( address+" protocolError: " + msg);
	try {
	    Hashtable params = new Hashtable(2);
	    params.put("state", "disconnected");
	    params.put("error", msg);
		write("protocolErrorInf", params);
	} catch (Exception e) {
	    Log.unexpectedError( address+" Error while processing protocolError: "+e);
	    Thread.dumpStack();
	}
	this.close();
    }

    private void queueProtocolError(long sleepTime, String reason) {
	// Only the first queued error is kept; later reasons are dropped until the alarm fires and
	// clears the flag.
	long absTime = System.currentTimeMillis() + sleepTime;
	if (!protocolErrorPending) {
	    protocolErrorPending = true;
	    Vector param = new Vector(2);
	    param.addElement("protocolError");
	    param.addElement(reason);
	    // taskEvent(Object[]) reads this vector as the event name followed by the reason.
	    Alarm.queue(this, absTime, param, (byte) 0);
	}
    }

    /**
     * Only networks lines tagged "# SUNRAY ADD" are taken, with their mask looked up in netmasks.
     * Any parse error returns null, which isNetworkAllowed treats as fatal.
     */
    private static Hashtable readLegalNets() {
		Hashtable result = new Hashtable();
		BufferedReader fnr = null;
		BufferedReader fmr = null;
		try {
		    fnr = new BufferedReader(
						new FileReader(
						    Terminal.networksFile
							   )
						   );
		    String line;
		    while ((line = fnr.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0) {
			    continue;
			}
			// Commented-out lines are skipped before the tag search, so a disabled tagged line
			// does not count.
			if (line.startsWith("#")) {
			    continue;
			}
			if (line.indexOf("# SUNRAY ADD") == -1) {
			    continue;
			}
			// A tagged line needs at least a name and a network field; a missing field throws and
			// the whole read returns null.
			StringTokenizer tok = new StringTokenizer(line);
			if (tok.hasMoreTokens()) {
			    tok.nextToken(); // name
			    /*
			     * Don't really care what else is on this line
			     */
			    result.put(Terminal.addrToLong(tok.nextToken()),
				       new Long(0L)
				      );
			}
		    }
		    fnr.close();
		    fmr = new BufferedReader(
						new FileReader(
						    Terminal.netmasksFile
							   )
						   );
		    while ((line = fmr.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0) {
			    continue;
			}
			if (line.startsWith("#")) {
			    continue;
			}
			StringTokenizer tok = new StringTokenizer(line);
			// Each netmasks line needs a network and a mask; a line with one field fails the whole
			// read.
			Long network = Terminal.addrToLong(tok.nextToken());
			Long mask = Terminal.addrToLong(tok.nextToken());
			/*
			 * Store the mask, if it is in the list
			 */
			if (result.containsKey(network)) {
			    // Masks for networks not tagged in the networks file are ignored.
			    result.put(network, mask);
			}
		    }
		    fmr.close();
		} catch (Exception e) {
		    Log.unexpectedError("readLegalNets:"+e);
		    return (null);
		} finally {
		    try {
			if (fnr != null) fnr.close();
			if (fmr != null) fmr.close();
		    } catch (IOException e) {
		    }
		}
		return (result);
    }

    /**
     * Read some messages off the socket and process every complete
     * newline-terminated command.
     *
     * returns:
     * false if the socket is broken for some (fatal) reason.
     * true if ok or if this code decides to ignore the error
     */
    private boolean readMessages() {
	// Called from taskEvent with the mutex held. It keeps reading while available() reports data
	// and stops once a poll finds none.
	String msg;
	boolean firstAvail = true;
	int iOfNL;
	int av=0;
	int read=0;

	/*
	 * Keep eating as many chunks of input out of the socket
	 * as are available.
	 */
	while (valid) {
	    try {
		av = in.available();
			} catch (Exception e) {
		Log.unexpectedError("Terminal.readMesages: "+e);
		return (false);
	    }
			/*
			 * Count consecutive calls that find nothing
			 * available before anything was read.
			 */
	    if ((firstAvail == false) || (av >= 1)) {
		firstAvail = false;
			this.errorCount = 0;
	    } else {
			// errorCount is a field, so it counts POLLIN wakeups in a row that found nothing
			// available; any data resets it.
			this.errorCount++;
			if (this.errorCount > Terminal.MAXERRORS) {
				Log.notice("readMessage::"
				       + "socket looping limit exceeded."
				       + "Close it.");
			    return (false);
			}
		    }
	    if (av > 0) {
		byte[] tmp = new byte[av];
		try {
			read = in.read(tmp, 0, av);
			firstAvail = false;
			} catch (IOException e) {
		    Log.unexpectedError ("Terminal.readMessages: in.read: "+e);
		    return(false);
		} catch (Exception e) {
		    Log.unexpectedError ("Terminal.readMessages: catchall-2"+e);
		    return(false);
		}

		if (read != av) {
		    Log.unexpectedError ("Terminal.readMessages: expected "+av+" bytes, got "+read);
			}
			/*
			 * Check the return of read
			 * to see if we just reached the end of
			 * the stream.
			 */
			if (read > 0) {
			    String str = "";
			    try {
				str = new String(tmp, "8859_1");
		    } catch (UnsupportedEncodingException uee) {
		    Log.configError("Terminal.readMessages: impossible");
		    System.exit(1);
				}
				if (buffer != null) {
					buffer += str;
		} else {
					buffer = str;
		}
					} else if (read <= 0) {
			    // A zero or negative read means end of stream.
			    Log.unexpectedError("Terminal."
			     + "readMessages: "
			     + "end of stream; "
			     + "socket closed.");
			    return false;
				}

			/*
			 * Get each command and process it.
			 */
			while ((iOfNL = buffer.indexOf('\n')) != -1) {
			    // Any text after the last newline stays in buffer for the next call.
			    msg = buffer.substring(0, iOfNL);
			    Log.debug("Terminal.processCompleteCommands:" + " msg=\"" + msg + "\"");
					// The line is cut from buffer before processing, so a failure discards only
					// what follows it.
					buffer = buffer.substring(iOfNL + 1);
			    Hashtable tokens = Protocol.parse(msg);

			    if (tokens == null) {
					// protocolError has closed the connection, so the remaining buffered lines are
					// dropped.
					protocolError("does_not_parse");
					if (buffer != null && buffer.length() > 0) {
						Log.debug("Terminal.readMessages:"+" discard_a "+buffer.length()+"<"+buffer+">");
					}
					buffer = null;
					break;
			    }

			    String command = (String) tokens.get("_command");
			    if (command == null) {
					protocolError("missing command");
					Log.debug("Terminal.readMessages: discard_b "+buffer.length()+"<"+buffer+">");  
					buffer = null; 
					break;
			    }

			    // the command is not a parameter
			    tokens.remove("_command"); 

			    String hw = (String) tokens.get("hw");
		    // report corona hardware as SunRay
			    int index = (hw == null) ? -1 : hw.toLowerCase().indexOf(CORONA_NAME);
		    if (index != -1) {
				StringBuffer newHw = new StringBuffer ("");
			newHw.append(hw.substring(0, index));
			newHw.append(SUNRAY_NAME);
			newHw.append(hw.substring(index + CORONA_NAME.length(), hw.length()));
			tokens.put("hw", newHw.toString());
				}
				boolean proceed = false;
				try {
					// An exception leaves proceed false, so the connection is closed below.
					proceed = process(command, tokens);
				} catch (Exception e) {
		    Log.unexpectedError("Terminal.readMessages:"+
						    " process() failed with exception "+e);
		    e.printStackTrace();
		    System.out.println("Worker thread recovered from error. Continuing..");
		    Log.notice("Worker thread recovered from error. Continuing..");
			}
				if (!proceed) {
					Log.debug("Terminal.readMessages: discard_c "+buffer.length()+"<"
						+buffer+">");
			buffer = null;
					this.close();
				    if (ar != null) {
			ar.destroy(); //notify ar 
			ar = null;
				    }
					break;
				}
				if (buffer.length() > 0) {
					Log.debug("Terminal.readMessages:"
					+ " iOfNL="
					+ buffer.indexOf('\n')
					+ ", remainder=\""
					+ buffer
					+ "\"");
				}
			}
			continue;
        /*
			 * available() can report zero even when there are
			 * bytes on the socket; probe with a short
			 * timeout read.
			 */
		} else if ((Configuration.nonBlockRead == true) && firstAvail == true) {
			int oldTimeOut = Configuration.timeout;
			try {
				int e;
				oldTimeOut = s.getSoTimeout();
		// 1 ms timeout. A timeout raises InterruptedIOException, whose handler restores the old
		// value.
		s.setSoTimeout(1);
				if ((e = in.read()) == -1) {
					Log.debug("end of file. Close socket.");
			return false; 
		} else { // read a byte
			Log.notice("Read a byte after av was <=0 : "
					   + (char)e);
			// The probed byte is only buffered; it is parsed together with the next chunk.
			buffer = (buffer == null ? "" : buffer) + ((char)e); 
				}
				s.setSoTimeout(oldTimeOut);
			} catch (InterruptedIOException ie) {
				try { s.setSoTimeout(oldTimeOut); } catch (IOException e2) { }
		} catch (Exception ex) {
		    Log.unexpectedError("Terminal.readMessages: "+ex);
				return false;
			}
		}
			// Reached once a poll finds nothing after at least one chunk, or after the probe.
			break;
		}
	return true;
	}

    /**
     * Any infoReq event other than insert marks the token as absent.
     */
    private void recordTokenState(String command, Hashtable params) {
	String event = (String) params.get("event");
	if (command.equals("infoReq")) {
	    if (event.equals("insert")) {
		ar.setTokenState(true);
		} else {
		ar.setTokenState(false);
		}
	}
    }

    /** 
     *  Image server methods
     */
    public InetAddress renderIpa() {
	return (ipAddress);
    }

    public int renderPort() {
	return (ipPort);
    }

    /*
     * Protocol dispatch when there is no AR yet.
     */
    private boolean requireNewAR(String command, Hashtable params) {
	Log.debug("In require newAR");

	// A stray discRsp closes the connection only when no action is pending and the card exchange
	// is finished.
	if (command.equals("discRsp")) {  // stray response
	    if (actionPending == true) {
		return (true);
	    }
	    if (scDone == false) {
	    return (true);
		}
		return (false);
		}
	else if (command.equals("discReq")) {
		// discReq and connRsp with no AR close the connection.
		return (false);
	}
	else if (command.equals("controlRsp") || command.equals("protocolErrorReq")) {
	    return (true); // stray packet, ignore it
	}
	else if (command.equals("connRsp")) {
	    return (false);
	}
	else if (command.equals("infoReq")) {
	    /*
		 * Create the AR, select the authentication
		 * module and send the connection request.
		 */
	    if (!setupAR(params)) {
			return false;
			}
	    // Added before module selection; a TerminalId module replaces the whole set below.
	    addToTokenSet(params.get("type") + "." + params.get("id"));
	    
	    AuthenticationClient client = AuthModule.select(params, ar);
	    Log.debug("Client = "+ client);
	    if (client == null) {
			return (cleanup(command, params));  
	    }
	    
	    ar.setClient(client);
	    // TerminalId modules reset the set to the local name followed by the global name.
	    if (client.getModuleName().startsWith("TerminalId")) {
		ar.insertToken = client.getLocalName();
		clearTokenSet();
		addToTokenSet(ar.insertToken);
		addToTokenSet(client.getGlobalName());
	    } else {
		// insertRemove has already set this from rawType and rawId earlier in process().
		ar.insertToken = lastInsertToken;
		addToTokenSet(params.get("type") + "." + params.get("id"));
	    }
	    /*
		 * Init ar's control table with token state info;
		 */
	    recordTokenState(command, params);
	    Log.debug("Terminal.requireNewAR(): calling ar.connReq");
	    if (ar.connReq(params) == false) {
		protocolError("connReq failed: " + address);
		return (false);
	    }
		else
		return (true);
	}
	else {
	    protocolError("incorrect state");
	    return (false);
	}
    }

    public void setActionPending(boolean val) {
	actionPending = val;
    }

    /**
	 * Fill the tokenSet from the raw token followed by the
	 * redirected tokens after the first one.
     *
     * @param tokenSet the redirection token set
     * @param params block of parsed parameters
	 */
    public void setRedirectedTokenSet(String tokenSet, Hashtable params) {
	// With rawType "card", rawId "7" and tokenSet "a.1,b.2" the result is "card.7,b.2". A set
	// without a comma yields only "card.7".
	String rawType = (String) params.get("rawType");
	String rawId = (String) params.get("rawId");
	this.tokenSet = new StringBuffer(rawType + "." + rawId);
	int index = tokenSet.indexOf(',');

	if (index != -1) {
	    this.tokenSet.append(tokenSet.substring(index));
	    }
	}

    public void setStoredParams(Hashtable params) {
	storedParams = params;
    }

    /**
	 * Update the model, serial number and namespace and create
	 * the AuthRecord named after them.
	 */
    private boolean setupAR(Hashtable params) {
	Log.debug("In setupAR");
	model = (String) params.get("hw");
	sn = (String) params.get("sn"); //optional
	namespace = (String) params.get("namespace"); //optional
		String fw = (String) params.get("fw");
	String pn = (String) params.get("pn");
	// The AR is named namespace plus "." plus the serial number, e.g. "IEEE802.42".
	if (sn != null) {  // gotta have a serial number for an AR name
		    if (namespace == null) {
			namespace = NAMESPACE; 
			}
		    String arName = namespace + "." + sn;
		    try {
			// The AR shares this terminal's mutex.
			ar = new AuthRecord(this, arName, fw, pn, address, mutex);
		    } catch (Exception e) {
			Log.unexpectedError(address +"Handleclient, AuthRecord: " + e);
			e.printStackTrace();
			close();
		return (false);
	    }
		return (true);
		}
	protocolError( "terminal must supply unique hw.sn params");
	return false;
}

    private void startSmartCardIDTimer() {
	
	if (scId != null) {
	    scId.tick();
	}
    }

    /**
     * Worker task callback for socket events.
	 */
    public void taskEvent(Object task) {
	// must acquire lock on this();
	this.lock();
	try {
		// Only one of POLLERR, POLLHUP, POLLPRI and POLLNVAL is handled per call, in that order.
		// POLLPRI returns without closing. Each early return also skips the WatchIO re-add after
		// the finally block.
		int events = ((Short)((Task)task).param).shortValue();
		if ((events & 0x1) != 0) {
		    // POLLIN: have some data to read from the socket
		    events &= ~0x1;
		    // readMessages returns false for end of stream, read failures and rejected messages.
		    if (readMessages() == false) {
			this.close();
			} else {
			// keepalive was ok
			this.keepAliveState = Terminal.KEEPALIVE_OK;
				}
				}
		if ((events & 0x8) != 0) {
		    events &= ~0x8;
		    Log.unexpectedError("Terminal.taskEvent: POLLERR");
		    this.close();
                        return;
		} else if ((events & 0x10) != 0) {
		            events &= ~0x10;
		    Log.unexpectedError("Terminal.taskEvent: POLLHUP");
		    this.close();
                        return;
		} else if ((events & 0x4) != 0) {
		    events &= ~0x4;
		    Log.unexpectedError("Terminal.taskEvent: POLLPRI");
                        return;
		} else if ((events & 0x20) != 0) {
		    events &= ~0x20;
		    Log.unexpectedError("Terminal.taskEvent: POLLNVAL");
		    this.close();
                        return;
		}
		if ((events & 0x1000) != 0) {
		    /*
		     * Keep-alive timer expired
		     */
		    events &= ~0x1000;
		    // On the first expiry keepAliveInf is sent and the state becomes PENDING. A second
		    // expiry with no read in between reaches ERROR and closes the connection.
		    switch (keepAliveState) {
		    case Terminal.KEEPALIVE_OK:
			try {
				if (write("keepAliveInf", null) == false) {
				    keepAliveState = Terminal.KEEPALIVE_ERROR;
				} else {
				    keepAliveState = Terminal.KEEPALIVE_PENDING;
				}
			    } catch (Exception e) {
				Log.unexpectedError(
						"cannot send keepAliveInf");
				keepAliveState = Terminal.KEEPALIVE_ERROR;
				}
			break;
			case Terminal.KEEPALIVE_PENDING:
				keepAliveState = Terminal.KEEPALIVE_ERROR;
                            /* FALLTHRU */
			case Terminal.KEEPALIVE_ERROR:
			    keepAliveState = Terminal.KEEPALIVE_ERROR;
			    break;
			default:
			}
		    if (keepAliveState == Terminal.KEEPALIVE_ERROR) {
			this.close();
			}
			}
		// Unrecognized bits return without the pending replay and without re-registration.
		if (events != 0) {
		    Log.unexpectedError("Terminal.taskEvent: ignored events: " + events);
		    return;
			}
		// Replays the infoReq stored by process() through continueProcess, bypassing the smart
		// card and admin steps.
		if (actionPending == true) {
		    boolean rc;
		    try {
				/*
				 * Replay the stored infoReq.
				 */
				rc = continueProcess("infoReq", storedParams);
				// Cleared only on a normal return; a failure closes the connection instead.
				actionPending = false;
			} catch (Exception e) {
				Log.unexpectedError("Failed in process: " + e);
				e.printStackTrace();
				rc = false;
			}
			if (!rc) {
			    close();
		    if (ar != null) {
			ar.destroy(); //notify ar 
			ar = null;
			}
		    }
				}
	} finally {
		this.unlock();
	}
	// Registration is renewed after each handled event unless the connection was closed.
	if (valid) { // re-enable the socket
	    WatchIO.add(wior);
	}
    }

	/** 
	 * Alarm queue callback.
     */
	public void taskEvent(Object[] alarmParam) {
		String event = (String) alarmParam[0];  // parameters
		String msg = null;
	this.lock();
	try {	
			if (event.equals("protocolError")) {
				// Acts only if the flag is still set; protocolError then sends the error and
				// closes the connection.
				if (protocolErrorPending) {
					if (alarmParam.length > 1) {
						msg = (String) alarmParam[1];
					}
					protocolErrorPending = false;
					protocolError(msg);
				}
			} else {
				Log.unexpectedError("Terminal.alarmEvent: " + event);
	    	}
	} finally {
	    this.unlock();
		}
    	}

    public String toString() {
	String arr = "null";
	if (ar != null) {
	    arr = ar.toString();
	    // Truncated to 40 characters to keep log lines short.
	    if (arr.length() > 40) {
		arr = arr.substring(0, 40) + "...";
	}
	    }
	return (debugName + "(valid:" + valid
	    + ", s:" + address
	    + ", ar:" + arr + ")");
	}

    public void unlock() {
	mutex.unlock();
    }

    /**
     * Re-read the list of legal networks from the /etc/inet files
     * if they changed since the last read.
     */
    private static synchronized boolean updateLegalNets() {
	// Static synchronized, so refreshes from different terminals do not interleave. A missing file
	// returns false, which isNetworkAllowed treats as fatal.
	if (Terminal.networksFile.exists() == false) {
	    Log.configError("updateLegalNets: file non-existent: "
			    + Terminal.networksFile);
			return (false);
		}
	if (Terminal.netmasksFile.exists() == false) {
	    Log.configError("updateLegalNets: file non-existent: "
			    + Terminal.netmasksFile);
			return (false);
		}
	Terminal.networksModTime = Terminal.networksFile.lastModified();
	Terminal.netmasksModTime = Terminal.netmasksFile.lastModified();
	if ((Terminal.networksModTime > Terminal.lastReadTime)
	    || (Terminal.netmasksModTime > Terminal.lastReadTime)) {
	    /*
	     * Take the time stamp before reading so that later
	     * changes to the files are noticed.
	     */
	    Terminal.lastReadTime = System.currentTimeMillis();
	    Terminal.legalNetworks = Terminal.readLegalNets();
		}
	return (true);
    }

    /**
     * Hand socket events over to a worker task.
     */
    public boolean watchIOEvent(short revents, Object callbackParam) {
	// The work runs on a Worker task, which takes the lock in taskEvent(Object).
	Worker.begin(new Task(this,
			      new Short(revents),
			      true));
	return (false);
    }

    /*
     * Required locks:
     * + lock(mutex)
     */
    public boolean write(String command, Hashtable params) {
	// The caller must hold the mutex, and nothing is written once the connection is closed.
	// connInf and redirectInf get the tokenSeq of the last insert, so their params must be
	// non-null.
	if (!mutex.assert_()) {Log.unexpectedError("write:: Does not have required locks!"); System.exit(1);}
	
	if (valid) {
		if (command.equals("connInf") || command.equals("redirectInf")) {
				params.put("tokenSeq", String.valueOf(this.tokenSeq));
		    }
			return (out.write(command, params));
	}
		return (false);
    }
}
