package com.sun.opencard.terminal.sunray;

import com.sun.opencard.common.OCFDebug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.TerminalInitException;
import opencard.core.util.HexString;

/* @(#)SunRayCardTerminal.java	1.27	02/05/24 SMI */

/**
 * The SunRayCardTerminal class is the main implementation of the
 * SunRay card reader interface. The class extends CardTerminal to provide a 
 * SunRay specific implementation of the required methods.
 */

public class SunRayCardTerminal extends CardTerminal
	implements Runnable {

    /**
     * sessionID, Xdisplay, filterKey and readerName are all taken from the Properties given to the
     * constructor and can be null if a key is absent.
     */
    private static final String SCCS_ID = "@(#)SunRayCardTerminal.java\t1.27 02/05/24 SMI";
    private String sessionID;
    private String Xdisplay;
    private String filterKey;
    private String readerName;
    private SunRayReaderHandle readerHandle;

    // traditional Unix OS convention of root being UID 0
    private static final long rootUID = 0;

    // vector of listener callbacks to call when a hotdesk event occurs
    private Vector sessionListeners = new Vector ();

    // interface to the Session Manager
         // session manager is reached on the loopback device
    private static final String sessionManagerHost = "localhost";
    /**
     * The session manager protocol is line-based text over this loopback port; see run() for the
     * commands.
     */
    private static final int   sessionManagerPort = 7007;
         // thread to poll Session Manager
    private Thread sessionMgrPoller = null;
    /**
     * This flag is cleared by stopSMthread on another thread and read by the poller loop without
     * locking.
     */
    private volatile boolean sessionMgrPollerRun = true;
	 // when stopping the poller, wait this multiple of sessionManagerReadTimeout
	 // for it to terminate
    private int sessionMgrPollerTerminateMult = 2;

    /**
     * Cached card identity. It is cleared by close() and by a card's removal, and filled lazily
     * by getCardID, which resets the card.
     */
    public CardID cardID;

    public SunRayCardTerminal (
			       String readerSlot,
			       String modelName,
			       String deviceAddress
			       )
	throws CardTerminalException {
	// The superclass must be called first, so the terminal is built before this constructor
	// refuses; only the Properties constructor is meant to be used.
	super (readerSlot, modelName, deviceAddress);
	throw new CardTerminalException ("<wrong constructor>");
    }

    // terminal properties, also passed to the session listeners
    private Properties termProps;

    // ****************************************************************************
    // SunRayCardTerminal constructor
    // ****************************************************************************

    public SunRayCardTerminal (
			       Properties terminalProperties
			       )
	throws CardTerminalException {

	// readerName, modelName and deviceAddress must be present in the properties because the
	// superclass is built from them.
	super (
	       terminalProperties.getProperty ("readerName"),
	       terminalProperties.getProperty ("modelName"),
	       terminalProperties.getProperty ("deviceAddress")
	       );
	debug ("<init>", terminalProperties.toString ());

 	// termProps is kept by reference and is later changed by run(), which sets "event" on it
 	// before each listener call.
 	termProps = terminalProperties;
            sessionID = termProps.getProperty ("sessionID");
            Xdisplay  = termProps.getProperty ("Xdisplay");
           filterKey  = termProps.getProperty ("filterKey");
          readerName  = termProps.getProperty ("readerName");
        // The handle is only created here; allocation happens later on a card insertion.
        readerHandle  = new SunRayReaderHandle (readerName);
        // The terminal always has exactly one slot, slot 0; the methods reject any other slot
        // number.
        addSlots (1);
   }

    // ****************************************************************************
    // add a listener to be notified of session events
    // ****************************************************************************

    public void addSessionListener (
				    SunRayCardTerminalFactory listener
				    ) {
	// The list is locked so adding a listener cannot interleave with callSessionListener walking
	// it.
	synchronized (sessionListeners) {
	    sessionListeners.add (listener);
	}
    }

    // ****************************************************************************
    // notify the factory that a session event has occurred
    // ****************************************************************************

    private void callSessionListener (
				      Properties reply
				      ) {
	// Listeners are called while the lock is held, so a listener that adds or removes listeners on
	// another thread blocks until this call finishes.
	synchronized (sessionListeners) {
	    for (
		 Enumeration listeners = sessionListeners.elements ();
		 listeners.hasMoreElements ();
		 ) {
		((SunRayCardTerminalFactory)
		listeners.nextElement ()).sessionEvent (reply);
	    }
	}
    }

    // ****************************************************************************
    // handle a card insertion event for a slot
    // ****************************************************************************

    public void cardInserted (int slot) {
	// lastCardEvent is read here outside the lock, so the log line may show a value that has
	// already changed.
	debugRN ("cardInserted",
		 "lastCardEvent: [" +
		 lastCardEventS [lastCardEvent] +
		 "]");
	// Duplicate insertion events are dropped so the superclass sees only one event per
	// insert/remove change.
	synchronized (lastCardEventLock) {
	    if (lastCardEvent != CARD_INSERTED_EVENT) {
		lastCardEvent = CARD_INSERTED_EVENT;
		super.cardInserted (slot);
		debugRN ("cardInserted",
			 "slot: [" + slot + "]");
	    }
	}
    }

    // ****************************************************************************
    // handle card insertion events from session manager callback
    // ****************************************************************************

    public void cardInserted (
			      String termIP
			      )
	throws  TerminalInitException,
	CardNotPresentException,
    	TerminalUnavailableException {

	// allocate the reader for use
	if (!this.readerHandle.isAllocated ()) {
	    // The reader is allocated only when it is not held yet, so repeated connects reuse the
	    // existing allocation.
	    SunRayCardTerminalFactory.allocateReader (
						      termIP,
						      this.readerHandle);
	}
	// Signals the insertion on slot 0; allocation failures are thrown before this point, so no
	// event is raised for them.
	cardInserted (0);
    }
    public void cardInsertedCallback (
				      String termIP
				      ) {
    	// Callback entry point: all allocation errors are logged and swallowed, so the caller
    	// never sees them.
    	try {
	    cardInserted (termIP);
    	}
	catch (TerminalInitException e) {
	    debugRN (	"cardInsertedCallback/TerminalInitException",
		    	"termIP: [" + termIP +
		    	"] [" +  e.getMessage () +
		    	"]");
	}
	catch (CardNotPresentException e) {
	    debugRN (	"cardInsertedCallback/CardNotPresentException",
		    	"termIP: [" + termIP +
		    	"] [" +  e.getMessage () +
		    	"]");
	}
	catch (TerminalUnavailableException e) {
	    debugRN (	"cardInsertedCallback/TerminalUnavailableException",
		    	"termIP: [" + termIP +
		    	"] [" +  e.getMessage () +
		    	"]");
	}
    }

    // ****************************************************************************
    // release the reader and signal card removal
    // ****************************************************************************

    public void cardRemoved () {
	// release the reader
	if (this.readerHandle.isAllocated ()) {
	    // A failed deallocation is logged and removal is still signalled below.
	    try {
		SunRayCardTerminalFactory.deallocateReader (
							    this.readerHandle);
	    }
	    catch (CardTerminalException e) {
		debugRN ("cardRemoved/CardTerminalException",
			 "[" + e.getMessage () + "]");
	    }
	    debugRN ("cardRemoved",
		     "termID: [" +
		     this.readerHandle.getTermID () +
		     "]");
	}
	// Removal is always signalled, even if the reader was never allocated.
	cardRemoved (0);
    }

    // ****************************************************************************
    // handle a card removal event for a slot
    // ****************************************************************************

    public void cardRemoved (int slot) {
	debugRN ("cardRemoved",
		 "lastCardEvent: [" +
		 lastCardEventS [lastCardEvent] +
		 "]");
	synchronized (lastCardEventLock) {
	    // Mirrors cardInserted: a removal repeated with no insertion in between is ignored.
	    if (lastCardEvent != CARD_REMOVED_EVENT) {
		lastCardEvent = CARD_REMOVED_EVENT;
		cardID = null;
		super.cardRemoved (slot);
		debugRN ("cardRemoved",
			 "slot: [" + slot + "]");
	    }
	}
    }

    // ****************************************************************************
    // handle card removal event from a session manager callback
    // ****************************************************************************

    public void cardRemovedCallback () {
	cardRemoved (0);
    }

    // ****************************************************************************
    // close a SunRayCardTerminal
    // ****************************************************************************

    public void close () throws CardTerminalException {
	debugRN ("close", "");
        // Clearing the cached ID makes the next getCardID reset the card again.
        cardID = null;
    }

    // ****************************************************************************
    // write an ASCII debug message to the OCF log
    // ****************************************************************************

    private void debug (
			String method,
			String message
			){
	try {
	    OCFDebug.debugln ("SunRayCardTerminal: <" + method + "> " + message);
	}
	catch (Exception e) {
	    // trap a couple of random exceptions
	}
    }

    // ****************************************************************************
    // format a standard debug message for a particular reader
    // ****************************************************************************

    private void debugRN (
			  String method,
			  String message
			  ) {
	debug (
	       method + "(" + readerName + ")", 
	       message
	       );
    }

    // ****************************************************************************
    // get CardID
    // ****************************************************************************

    public CardID getCardID (
			     int slot
			     )
	throws CardTerminalException {

        // use default timeout
        return getCardID (slot, -1);
    }

    // ****************************************************************************
    // get CardID
    // ****************************************************************************

    public CardID getCardID (
			     int slot,
			     int timeoutMillis 
			     )
	throws CardTerminalException {
        // Only the first call resets the card; later calls return the cached ID until a removal
        // or close() clears it.
        if (cardID == null) {
            cardID = internalReset (slot, timeoutMillis);
        }
        return cardID;
    }

    // ****************************************************************************
    // retrieve the filter key for this session
    // ****************************************************************************

    public String getFilterKey () {
	debugRN ("getFilterKey", "filterKey: [" + filterKey + "]");
	return filterKey;
    }

    // ****************************************************************************
    // get features for the SunRayCardTerminal
    // ****************************************************************************

	    final static private String[] features = {
	    	"display",      "true",
	    	"keyboard",     "true",
	    	"leds",         "1",
	    	"led.0",        "green",
		"removable",    "true",
		"SPEM",         "true"
	    };

    private boolean displayedFeatureList = false;
    public Properties internalFeatures(Properties caps) {
	// featureList collects the keys separated by spaces, with "Xdisplay" last, for example
	// "display keyboard ... SPEM Xdisplay".
	String featureList = "";
	// features holds key/value pairs, so it must keep an even length.
	for (int i=0; i<features.length; i+=2) {
	    // add the key and value
	    caps.put(features[i],features[i+1]);
	    featureList += features[i] + " ";
	    // Per-feature logging happens only on the first call.
	    if (!displayedFeatureList) {
		debugRN ("internalFeatures",
			 "added feature: [" + features[i] +
			 "] = [" + features[i+1] + "]");
            }
	}
	// Xdisplay is listed only when the terminal has one, as Properties.put refuses null.
	if (Xdisplay != null) {
	caps.put("Xdisplay", Xdisplay);
		featureList += "Xdisplay";
	}
	caps.put("featureList", featureList);
	displayedFeatureList = true;

        return caps;
    }

    // ****************************************************************************
    // reset a card in a reader
    // ****************************************************************************

    public synchronized CardID internalReset (
				     int slot,
				     int timeoutMillis
				     )
	throws CardTerminalException {
			
	byte[] atr = null;

	// Card presence requires an allocated reader, so an unallocated reader always fails here.
	if (!isCardPresent (slot)) {
	    throw new CardTerminalException (
					     "No card in reader: [" +
					     readerName + 
					     "]");
	}
	atr = resetCard (slot, timeoutMillis);

	// atr may still be null if the reader was released between the presence check and the reset.
    	return new CardID (getSlot (slot), atr);
    }

    // ****************************************************************************
    // handle APDU exchange between host and reader
    // ****************************************************************************

    protected ResponseAPDU internalSendAPDU (
					    int slot,
					    CommandAPDU apdu,
					    int timeoutMillis
					    )
	throws CardTerminalException {

	// Only slot 0 exists.
	if (slot != 0) {
	    throw new CardTerminalException ("invalid slot: [" +
					     slot + "]");
	}
	// APDUs are refused until a session connect has allocated the reader.
	if (!this.readerHandle.isAllocated ()) {
	    throw new CardTerminalException ("reader not allocated");
	}
	byte[] responseAPDU = this.readerHandle.exchange_APDU (
							       apdu.getBuffer (),
							       timeoutMillis
							       );
	return new ResponseAPDU (responseAPDU);
    }

    // ****************************************************************************
    // see if a card is present in a reader; default to slot 0
    // ****************************************************************************

    public boolean isCardPresent () throws CardTerminalException {
	return isCardPresent (0);
    }

    // ****************************************************************************
    // see if a card is present in a reader
    // ****************************************************************************

    public boolean isCardPresent (int slot) throws CardTerminalException {
	if (slot != 0) {
	    throw new CardTerminalException ("invalid slot: [" +
					     slot + "]");
	}
	boolean returnVal = false;
	// An unallocated reader reports no card without asking the hardware.
	if (this.readerHandle.isAllocated ()) {
	    int state = this.readerHandle.getCardState ();
	    debugRN ("isCardPresent",
		     "state: [" + state + "] " +
		     " " + "CARD_PRESENT: [" +
		     SRCOM.CARD_PRESENT + "]");
	    // A bit test, so other state bits set alongside CARD_PRESENT still count as present.
	    if ((state & SRCOM.CARD_PRESENT) != 0) {
		returnVal = true;
	    }
	}
	debugRN ("isCardPresent",
		 "returning: [" +
		 (returnVal ? "true" : "false") +
		 "] " +
		 "lastCardEvent: [" +
		 lastCardEventS [lastCardEvent] +
		 "]");
	return returnVal;
    }

    // ****************************************************************************
    // check to see if client is authorized to access session
    // ****************************************************************************

    public boolean isClientAuthorized (
				       long clientUID
				       ) {
	// Root, UID 0, is always authorized; the owner of the X display is checked as well.
	long ownerUID = rootUID;
	boolean authorized = (clientUID == ownerUID);
	try {
	    // If the display owner cannot be found, only root is accepted and the log shows UID 0 as
	    // the owner.
	    ownerUID = SunRayCardTerminalFactory.getUIDfromXdisplay (Xdisplay);
	    if (!authorized) {
		authorized = (clientUID == ownerUID);
	    }
	}
	catch (CardTerminalException e) {
	    debugRN ("isClientAuthorized/CardTerminalException",
		     "[" + e.getMessage () + "]");
	}
	debugRN ("isClientAuthorized",
		 "authorized: [" + (authorized ? "true" : "false") + "] " +
		 "client UID: [" + clientUID + "] " +
		 "owner UID: [" + ownerUID + "]");
	return authorized;
    }

    // ****************************************************************************
    // put current thread to sleep
    // ****************************************************************************

    private void localSleep (
			     int milliSeconds
			     ) {
 	try {
	    // An interrupt shortens the sleep and is logged; the interrupt flag is not restored.
	    Thread.sleep (milliSeconds);
	} 
	catch (InterruptedException e) {
	    debug ("localSleep", "Fitfull Sleep!");
  	    e.printStackTrace ();
	}
    }

    // ****************************************************************************
    // open a SunRayCardTerminal
    // ****************************************************************************

    public void open ()	throws CardTerminalException {
	debugRN ("open", "");
    }

    // ****************************************************************************
    // remove a session listener
    // ****************************************************************************

    public void removeSessionListener (
				       SunRayCardTerminalFactory listener
				       ) {
	synchronized (sessionListeners) {
	    sessionListeners.remove (listener);
	}
    }

    // ****************************************************************************
    // reset a smartcard in a reader and return ATR
    // ****************************************************************************

    private byte[] resetCard (
			      int slot,
			      int timeout
			      )
	throws CardTerminalException {

	if (slot != 0) {
	    throw new CardTerminalException ("invalid slot: [" +
					     slot + "]");
	}
	byte[] atr = null;
	debugRN ("resetCard",
		 "readerHandle is: [" +
		 (this.readerHandle.isAllocated () ? "" : "de") +
		 "allocated" + "]");
	if (this.readerHandle.isAllocated ()) {
	    // The card is reset before the ATR is read, so the ATR returned is from this reset.
	    this.readerHandle.resetCard (timeout);
	    atr = this.readerHandle.getATR (timeout);
	    debugRN ("resetCard",
		     "ATR: [" + HexString.hexify (atr) + "]");
	}
	return atr;
    }

    // ****************************************************************************
    // main loop for session manager poller thread
    // ****************************************************************************

    public void run () {
	// Outer loop: open a connection, join the session, and process events until stopped;
	// connection failures retry after sessionManagerReopenTimeout.
	while (sessionMgrPollerRun) {
	    Socket sessionmgr = null;
	    try {
		debugRN ("<run>/start", 	
			 "opening connection to session manager on: [" +
			 sessionManagerHost + ":" + sessionManagerPort +
			 "]");
		sessionmgr = new Socket (sessionManagerHost, sessionManagerPort);
		// The read timeout stops readLine from blocking forever, so the loop can see the stop
		// flag.
		sessionmgr.setSoTimeout (sessionManagerReadTimeout);
		debugRN ("<run>/socket_open", 	
			 "trying to join session: [" + sessionID + "]");
		// The protocol is ISO 8859-1 text, one command per line.
		BufferedWriter out = new BufferedWriter (
						 new OutputStreamWriter (
									 sessionmgr.getOutputStream (),
									 "8859_1"));
		out.write ("join " + sessionID);
		out.newLine ();
		out.flush ();
		BufferedReader in = new BufferedReader (
							new InputStreamReader (
									       sessionmgr.getInputStream (),
									       "8859_1"));
		boolean joinedSession = false;
		String sessionmgrQuery;
		Properties reply = termProps; // alias for convenience

		while (true) {
		    try {
			// The first line must acknowledge the join; any other first reply drops this
			// connection and reconnects.
			while ((sessionmgrQuery = in.readLine ()) != null) {
			    debugRN ("<run>/sessionmgr",
				     "session manager says: [" +
				     sessionmgrQuery + "]");
			    if (!joinedSession) {
				if (sessionmgrQuery.startsWith ("OK/join")) { // OK reply
				    joinedSession = true;
				    debugRN ("<run>/join",
					     "joined session");
				}
				else { // problem joining session
				    debugRN ("<run>/join",
					     "error joining session: [" +
					     sessionmgrQuery + "]");
				    // Leaves the read loop; execution then goes to closing the socket and waiting
				    // to reconnect.
				    break;
				}
			    }
			    else { // already in session
				if (sessionmgrQuery.startsWith ("disconnect")) {
				    // Listeners are told about the disconnect before the reader is released and
				    // removal is signalled.
				    reply.setProperty ("event", "SessionDisconnect");
				    callSessionListener (reply);
				    cardRemoved ();
				} 
				else if (sessionmgrQuery.startsWith ("connect")) { // "connect <ip>"
				    String termIP = null;
				    try {
					// A connect line looks like "connect <ip>"; the second token is the terminal
					// IP.
					StringTokenizer tk = new StringTokenizer (sessionmgrQuery);
					tk.nextToken ();
					termIP = tk.nextToken ();
				    }
				    catch (NoSuchElementException e) {
					debugRN ("<run>/connect/NoSuchElementException",
						 "malformed session manager response");
				    }
				    if (termIP == null) {
					debugRN ("<run>/connect",
						 "no termIP from session manager");
					// A malformed connect line is skipped and reading goes on.
					continue; // with next while
				    }
				    reply.setProperty ("event", "SessionConnect");
				    callSessionListener (reply);
				    try {
					// Listeners are told of the connect before the reader is allocated.
					cardInserted (termIP);
				    }
				    catch (CardNotPresentException e) {
					debugRN ("<run>/connect/CardNotPresentException (ignored)",
						 "[" + e.getMessage () + "]");
				    }
				    catch (TerminalInitException e) {
					debugRN ("<run>/connect/TerminalInitException",
						 "[" + e.getMessage () + "]");
					// An initialization failure ends the poller for good: the session is reported
					// as exited and waiters are woken.
					sessionmgr.close ();
					cardRemoved ();
					reply.setProperty ("event", "SessionExit");
					callSessionListener (reply);
					wakeupSMwaiters ();
					return;
				    }
				    catch (TerminalUnavailableException e) {
					debugRN ("<run>/connect/TerminalUnavailableException (restart SM connection)",
						 "[" + e.getMessage () + "]");
					sessionmgr.close ();
					// Nulling sessionmgr makes the next read fail with an IOException, which leads
					// to a reconnect after sessionManagerReopenTimeout.
					sessionmgr = null;
				    }
				}
				else if (sessionmgrQuery.startsWith ("die")) {
				    // "die" ends the poller: reader released, exit reported, waiters woken, and no
				    // reconnect.
				    sessionmgr.close ();
				    cardRemoved ();
				    reply.setProperty ("event", "SessionExit");
				    callSessionListener (reply);
				    try {
					SunRayCardTerminalFactory.deallocateReader (
										    this.readerHandle);
				    }
				    catch (CardTerminalException e) {
					debugRN ("<run>/die/CardTerminalException",
						 "[" + e.getMessage () + "]");
				    }
				    wakeupSMwaiters ();
				    return;
				} 
				else {
				    debugRN ("<run>/bad_sessionmgr_msg",
					     "unknown response from session manager: [" +
					     sessionmgrQuery + "]");
				}
			    }
			} /* while */
			// End of stream: drop the connection, then wait and reconnect.
			sessionmgr.close ();
			sessionmgr = null;
			debugRN ("<run>/EOF on socket", 	
				 "closing connection to session manager");
		    } 
		    catch (InterruptedIOException e) {
			// A read timeout on a live connection keeps waiting on the same socket until
			// stopSMthread clears the flag; the connection is then closed.
			if (sessionmgr != null) {
			    /* read timed out; keep waiting on the open connection */
			    if (sessionMgrPollerRun)
				continue;
			    sessionmgr.close ();
			}
		    }
		    // Wait before the outer loop opens a new connection.
		    localSleep (sessionManagerRestartTimeout);
		    break;
		}
	    } 
	    catch (IOException e) {
		debugRN ("<run>/IOException",	
			 "[" + e.getMessage () + "]");
		if (sessionmgr != null) {
		    try { sessionmgr.close (); } catch (IOException e2) { }
		}

	    }
	    localSleep (sessionManagerReopenTimeout);
	} /* while */
	// Reached only when stopSMthread cleared the flag; this wakes the thread waiting in
	// stopSMthread.
	wakeupSMwaiters ();
    } /* run() */

    // ****************************************************************************
    // create a session manager monitor thread
    // ****************************************************************************

    public void sessionCreated (Properties details) { 
	// At most one poller thread runs; it is a daemon so it does not keep the JVM alive.
	if (sessionMgrPoller == null) {
	    sessionMgrPollerRun = true;
	    sessionMgrPoller = new Thread (this);
	    sessionMgrPoller.setDaemon (true);
	    sessionMgrPoller.start ();
	}
    }

    // nothing to do when a session is destroyed
    public void sessionDestroyed (Properties details) { } 

    // ****************************************************************************
    // stop the session manager monitor thread
    // ****************************************************************************

    public void stopSMthread () {
	// The flag is cleared before waiting, so a poller that ends on its own still sees the stop.
	sessionMgrPollerRun = false;
	if (sessionMgrPoller == null) {
	    return;
	}
	try {
	    synchronized (this) {
		// Waits at most 2 × 30000 = 60000 ms; it returns early when the poller calls
		// wakeupSMwaiters, but returns after the timeout even if the poller is still running.
		this.wait (sessionMgrPollerTerminateMult * sessionManagerReadTimeout);
	    }
	} 
	catch (InterruptedException e) {
	    debugRN ("stopSMthread/InterruptedException",
		     "[" + e.getMessage () + "]");
	}
    }

    // ****************************************************************************
    // notify waiters that the session manager monitor thread has terminated
    // ****************************************************************************

    private void wakeupSMwaiters () {
	debugRN ("wakeupSMwaiters",
		 "Session Manager monitor thread has terminated");
	// Clearing the reference lets a later sessionCreated start a new poller.
	sessionMgrPoller = null;
	synchronized (this) {
	    this.notifyAll ();
	}
    }

    // session manager socket read timeout
    private int sessionManagerReadTimeout = 30000;
    // delay before reconnecting after the session manager connection ended
    private int sessionManagerRestartTimeout = 5000;

    // ****************************************************************************
    // card event state
    // ****************************************************************************

    private int sessionManagerReopenTimeout = 5000;

    /**
     * These values index lastCardEventS, so they must stay 0, 1 and 2.
     */
    private static final int CARD_NO_EVENT = 0;
    private static final int CARD_INSERTED_EVENT = 1;
    private static final int CARD_REMOVED_EVENT = 2;
    private int lastCardEvent = CARD_NO_EVENT;
    private Object lastCardEventLock = new Object (); // synchronize access
    private static final String[] lastCardEventS = {
	"CARD_NO_EVENT",
	"CARD_INSERTED_EVENT",
	"CARD_REMOVED_EVENT"
    };

}
