/*
 * Connects native smart-card reader events from SRCOM and desktop session events to an OpenCard
 * CardTerminalRegistry. createCardTerminals takes up to three optional parameters, initialises
 * SRCOM with this object as listener, stores the registry, starts a SunRaySessionEventHandler, and
 * replays sessions already present on disk as SessionCreated events. sessionEvent dispatches on
 * the "event" property: sessionCreated builds reader properties and creates or reuses a
 * SunRayCardTerminal keyed by reader name, and sessionDestroyed tears it down. Three static maps
 * are shared. SRCOMevent fills the termIP to termID map, allocateReader and deallocateReader
 * maintain the termID to handle map, and getCardTerminal chains termID to handle to reader name to
 * terminal to route card events.
 */
package com.sun.opencard.terminal.sunray;

import com.sun.opencard.common.OCFDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

public class SunRayCardTerminalFactory implements CardTerminalFactory, SRCOMeventListener
{

    private static final String SCCS_ID 
	= "@(#)SunRayCardTerminalFactory.java\t1.20 02/04/24 SMI";

    // readerName -> SunRayCardTerminal
    private static Hashtable terminalsByName = new Hashtable();   
    // termIP -> termID
    private static Properties terminalsByID = new Properties();   
    // termID -> SunRayReaderHandle
    private static Hashtable handlesByID = new Hashtable();   

    /**
     * These four defaults hold until createCardTerminals overwrites the first three from its
     * parameters, and they are read again for every later session.
     */
    private static String readerBaseName = "SunRayDTU";
    private static String modelName = "SunRayDTU Internal Reader";
    private static String deviceBaseName = "DTU@";
    /**
     * Combined in sessionCreated into the device address, for example "DTU@" + "0" + ":" + "5"
     * gives "DTU@0:5".
     */
    private static String deviceInstance = "0";

    /**
     * These names are compared with the "event" property in sessionEvent, and SessionCreated is
     * also used when replaying existing sessions.
     */
    public static final String SunRay_CTevent_SessionCreated 
	= "SessionCreated";
    public static final String SunRay_CTevent_SessionDestroyed 
	= "SessionDestroyed";
    public static final String SunRay_CTevent_SessionExit 
	= "SessionExit";
    public static final String SunRay_CTevent_SessionConnect 
	= "SessionConnect";
    public static final String SunRay_CTevent_SessionDisconnect 
	= "SessionDisconnect";

    private static final String dispinfoFileDir = "/var/opt/SUNWut/dispinfo/";
    private static final String displaysFileDir = "/var/opt/SUNWut/displays/";
    private static final String sessionProcDir = "/tmp/SUNWut/session_proc/";
    private static final String nativeLibPath = "/opt/SUNWut/lib";
    private static final String libSRCOMname = "libsrcom.so.2";
    private static final String libSCBUSname = "libutscr.so.2";

    /**
     * Set by createCardTerminals. sessionCreated and sessionDestroyed call it, so session events
     * need createCardTerminals to have run first.
     */
    CardTerminalRegistry ctr = null;

    // implements SRCOMevent
    public void SRCOMevent(int event, String termID, String termIP, String readerName) 
    {
	// The event code indexes SRCOM.SRCOMeventS, so it must lie within that array's bounds.
	debug("SRCOMevent", 
	   "event: ["      +SRCOM.SRCOMeventS[event]+"] "
	  +"termID: ["     +termID+"] "
	  +"termIP: ["     +termIP+"] "
	  +"SRCOMreaderName: ["   +readerName+"]");
		
	// A new reader and a gone reader keep the termIP to termID map used by allocateReader. Card
	// events reach a terminal only while its handle is registered in handlesByID. Other event codes
	// are ignored.
	switch (event) {
	case SRCOM.EVENT_NEW_READER:	// device allocated
            synchronized (terminalsByID) {
                // A later NEW_READER for the same termIP replaces the stored termID.
                terminalsByID.setProperty(termIP, termID);
            }
	    break;

	case SRCOM.EVENT_READER_GONE:	// device deallocated
	    synchronized (terminalsByID) {
		terminalsByID.remove(termIP);
	    }
	    break;

	case SRCOM.EVENT_CARD_INSERTED:
	    {
		// This is null until allocateReader has registered a handle for termID and sessionCreated
		// has stored a terminal under that handle's reader name, so such events are only logged.
		SunRayCardTerminal ct = getCardTerminal(termID);
		if (ct != null)
		    ct.cardInsertedCallback(termIP);
		debug("EVENT_CARD_INSERTED", 
		      ((ct == null)?"did not send":"sent")
		      +" event to CT instance");
		break;
	    }
	
	case SRCOM.EVENT_CARD_REMOVED:
	    {
		SunRayCardTerminal ct = getCardTerminal(termID);
		if (ct != null) 
		    ct.cardRemovedCallback();
		debug("EVENT_CARD_REMOVED", 
		      ((ct == null)?"did not send":"sent")
		      +" event to CT instance");
		break;
	    }
	
	default:
	    break;
	}
    }

    // allocates a reader to a terminal ID
    public static void allocateReader(String termIP, SunRayReaderHandle rh) 
	throws TerminalInitException, CardNotPresentException, 
            TerminalUnavailableException 
    {
	// Only a termIP already reported by an EVENT_NEW_READER event, and not yet removed by
	// READER_GONE, resolves to a termID.
	String termID = getTermIDfromIP(termIP);
	if (termID == null) {
	    throw new TerminalUnavailableException(
			"no matching termID found for termIP: " + "[" + termIP + "]");
	}
	    
        // A repeat call returns before SRCOM.allocate, so the native reader is not allocated twice
        // for one handle.
        if (rh.isAllocated()) {
	    return; 	// already allocated; nothing to do
	}

	// If SRCOM.allocate throws, the handle keeps its old fields and is not entered in handlesByID.
	rh.setSRCOMreaderHandle(SRCOM.allocate(termID));

        rh.setTermIP(termIP);
        rh.setTermID(termID);
        // From this registration on, card insert and remove events for termID reach the terminal
        // through getCardTerminal.
        synchronized (handlesByID) {
            handlesByID.put(termID, rh);
        }
        rh.allocate();       // perform additional allocator tasks
    }

    public void close() 
    {
	debug("close", "here");
    }

    public static String constructReaderName(String xdisplay) 
    {
	// For example, the default base name and display "5" give "SunRayDTU|:5". sessionCreated and
	// createExistingSessionCT both rely on this to produce the same key.
	return readerBaseName + "|:" + xdisplay;
    }

    public void createCardTerminals(CardTerminalRegistry cardTerminalRegistry, 
				    String params[]) 
	throws CardTerminalException, TerminalInitException 
    {

	debug("createCardTerminals", 
	      "Found: "+params.length+" parameters");
	// The cases fall through, so each one also sets every lower parameter. With two parameters,
	// modelName becomes params[1] and readerBaseName becomes params[0], while deviceBaseName keeps
	// its default. With more than three, default joins case 3 and the extras are ignored.
	switch (params.length) {
	default:
	case 3:
	    deviceBaseName = params[2];
	case 2:
	    modelName = params[1];
	case 1:
	    readerBaseName = params[0];
	case 0:
	    break;
	}

	try {
	    // This object is passed in so that SRCOM delivers native reader and card events to
	    // SRCOMevent.
	    SRCOM.init(this, nativeLibPath +"/"+ libSRCOMname, 
		       nativeLibPath +"/"+ libSCBUSname);
	} catch (TerminalInitException e) {
	    debug("createCardTerminals", 
		  "TerminalInitException: [" + e.getMessage() + "]");
	    // Only the message is carried into the new exception.
	    throw new TerminalInitException(e.getMessage());
	}

	debug("createCardTerminals", 
	      "readerBaseName: ["   +readerBaseName  +"] "
	      +"modelName: ["       +modelName       +"] "
	      +"deviceBaseName: ["  +deviceBaseName  +"]");

	// ctr must be assigned before the session handler starts and before the replay below, because
	// both can reach sessionCreated, which calls ctr.add.
	ctr = cardTerminalRegistry;

	new SunRaySessionEventHandler(this);

	createExistingSessionCT();
    }

    private void createExistingSessionCT() 
    {
	// directory "/var/opt/SUNWut/displays/" contains files of sessions
	// we check all files in this directory, when it exists. Using the 
	// file name, get the sessionID, and for a valid file name create 
	// a reader to establish communication with SmartCard hardware.

	File dir = new File(displaysFileDir);	
	// list() returns null when the directory is missing or cannot be read. An empty directory
	// gives a zero-length array and no terminals.
	String [] fileNames = dir.list();
	if (fileNames == null) {
	    debug("createExistingSessionCT", 
		  "no files in displays directory");
	    return;
	}
	
	// One Properties object is reused. Each pass overwrites Xdisplay and readerName before calling
	// sessionEvent.
	Properties eventProps = new Properties();
	eventProps.setProperty("event", 
			       SunRay_CTevent_SessionCreated);

	for (int i = 0; i < fileNames.length; i++) {
	    // A file named ":5.0" yields "5". Names that do not parse as a display are skipped.
	    String xdisplay = getXdisplayNumber(fileNames[i]);
	    if (xdisplay == null) {
		debug("createExistingSessionCT", 
		      "file not in X display format: [" +fileNames[i] 
		      +"]");
		continue;
	    }
	    
	    // A session ID in the displays file marks a Sun Ray session.
	    if (getSessionID(xdisplay) == null) {
		debug("createExistingSessionCT", 
		      "Not a Sun Ray X display: [" +xdisplay 
		      +"]");
		continue;
	    }

	    eventProps.setProperty("Xdisplay", xdisplay);
	    eventProps.setProperty("readerName", 
				   constructReaderName(xdisplay));

	    // This should call the same method as a new windows session
	    // startup would.
	    sessionEvent(eventProps);
	} 	
    }

    public static void deallocateReader(SunRayReaderHandle rh) 
	throws CardTerminalException 
    {
	// The handle leaves handlesByID before the native handle is released, so no card event is
	// routed to it while it is torn down.
	if (!rh.isAllocated())
	    return; // not allocated, so nothing to do
	
	synchronized (handlesByID) {
	    handlesByID.remove(rh.getTermID());
	}
	rh.deallocate(); // perform additional deallocator tasks

	SRCOM.deallocate(rh.getSRCOMreaderHandle());
    }

    private static void debug(String method, String msg) 
    {
	try {
	    OCFDebug.debugln("SunRayCardTerminalFactory: <" 
			     +method+"> " +msg);
	} catch (Exception e) {	    
	}
    }

    
    public static SunRayCardTerminal getCardTerminal(String termID) 
    {
	// The lookup goes from termID to handle to reader name to terminal. A missing handle or a null
	// reader name gives null.
	SunRayCardTerminal ct = null;

	// Convert termID into a reader name.
	SunRayReaderHandle rh
            = (SunRayReaderHandle)handlesByID.get(termID);
        if (rh == null) {
	    return ct;
	}
        String readerName = rh.getReaderName();
	if (readerName != null)
	    ct = (SunRayCardTerminal)terminalsByName.get(readerName);
	
	return ct;
    }

    public static String getSessionID(String xdisplayNumber)
    {
	return getTokenFromFile(displaysFileDir + xdisplayNumber, 
				"SESSION");
    }

    public static String getTermIDfromIP(String termIP)
    {
        String retval = null;
        synchronized (terminalsByID) {
            retval = terminalsByID.getProperty(termIP);
        }
        return retval;
    }

    public static String getTermIDfromXdisplay(String xdisplayNumber)
    {
	return getTokenFromFile(dispinfoFileDir + xdisplayNumber, 
				"TERMINAL_ID");
    }
    
    private static String getTokenFromFile(String fileName, 
					   String token) 
    {
	String val = null;

	File file = new File (fileName);
	// A missing or unreadable file gives null without opening it.
	if (!file.canRead()) {
	    debug("getTokenFromFile", "can't read file: ["+fileName 
		  +"]");
	    return val;
	}
	try {
	    FileReader fr = new FileReader(fileName);
	    BufferedReader br = new BufferedReader(fr);
	    String line;
	    try {
		// The first line whose text before the first '=' trims to token wins. "SESSION = 42" gives
		// "42", and "a=b=c" under key "a" gives "b". A blank line, or a matching key with no
		// value, throws NoSuchElementException, which ends the search with null.
		while ((line = br.readLine()) != null) {
		    StringTokenizer st 
			= new StringTokenizer(line, "=");
		    if ( st.nextToken().trim().equals(token)) {
			val = st.nextToken().trim();
			break;
		    }
		}
	    } catch (IOException e) {
		debug("getTokenFromFile", "IOException");
	    } catch (NoSuchElementException e2) {
		debug("getTokenFromFile", 
		      "NoSuchElementException");
	    }
	    fr.close();
	} catch (FileNotFoundException fnf) {
	    debug("getTokenFromFile", "FileNotFoundException");
	} catch (IOException ie) {
	}

	if (val == null)
	    debug("getTokenFromFile", "token: ["+token+"] not found "
		  +"in file: ["+fileName+"]");
	return val;
    }

    public static long getUIDfromXdisplay(String xdisplayNumber) 
	throws CardTerminalException 
    {
	// The "uid" entry is read from the session process file named after the display number.
	String uid = getTokenFromFile(sessionProcDir + xdisplayNumber, 
				      "uid");
	if (uid == null) {
	    throw new CardTerminalException(
			"no UID for X display: [" +xdisplayNumber+ "]");
	} else {
	    try {
	    // A missing entry and a non-numeric value both surface as CardTerminalException, never as
	    // a null or zero UID.
	    return Long.parseLong(uid);
	    } catch (NumberFormatException nfe) {
		throw new CardTerminalException(
			    "bad UID: [" +uid+ "] for X display: ["
			    +xdisplayNumber+ "]");
	    }
	}
    }

    // We need to strip off the leading ":" and the trailing ".0"
    // to get just the session number.
    public static String getXdisplayNumber(String originalName) 
    {
	String desiredNumber = null;

	if (originalName == null) {
	    debug("getXdisplayNumber", "No X display!");
	    return desiredNumber;
	}

	try {
	    // First get rid of ":" and ".0"
	    StringTokenizer st 
		= new StringTokenizer(originalName, ":");
	    // The part after ':' must parse as a float, for example "12.0" from ":12.0". Splitting on
	    // '.' then gives "12", and the Integer round trip drops leading zeros, so "05.0" gives
	    // "5". A name with no colon such as "7.0" also works. ":" alone throws
	    // NoSuchElementException, and "abc" throws NumberFormatException, so both return null.
	    String displayScreen = st.nextToken();
	    // The Float object is discarded; parsing here only rejects non-numeric display text.
	    new Float(displayScreen);
	    st = new StringTokenizer(displayScreen, ".");
	    String display = st.nextToken();
            
	    // Then get rid of extra "0"'s
	    desiredNumber = new Integer(display).toString();
	    
	} catch (NoSuchElementException e) {
	    desiredNumber = null;
	    debug("getXdisplayNumber", 
		  "NoSuchElementException");
	} catch (NumberFormatException nfe) {
	    desiredNumber = null;
	    debug("getXdisplayNumber", "NumberFormatException");
	}
	
	if (desiredNumber == null)
	    debug("getXdisplayNumber", 
		  "malformed X display: ["+originalName+"]");
	
	return desiredNumber;
    }

    public void open() 
    {
	debug("open", "here");
    }

    public void sessionCreated(Properties eventProps) 
    {
	debug("sessionCreated", 
	      "eventProps: ["+eventProps.toString()+"]");

	String Xdisplay = eventProps.getProperty("Xdisplay");
	if (Xdisplay == null) {
	    debug("sessionCreated", "No X display!");
	    return;
	}
	
	// A session ID is required. Without a SESSION entry in the displays file, no terminal is
	// created.
	String sessionID = getSessionID(Xdisplay);
	if (sessionID == null) {
	    debug("sessionCreated", 
		  "can't get session ID for X display: ["
		  +Xdisplay+ "]");
	    return;
	}

	debug("sessionCreated", 
	      "Xdisplay: ["   +Xdisplay   +"] "
	      +"sessionID: [" +sessionID  +"]");
	
	String deviceAddress = deviceBaseName + 
	    deviceInstance + ":" + Xdisplay;
	
	String readerName = constructReaderName(Xdisplay);

	Properties readerProps = new Properties();
	readerProps.setProperty("readerName", readerName);
	readerProps.setProperty("modelName", modelName);
	readerProps.setProperty("deviceAddress", deviceAddress);
	readerProps.setProperty("Xdisplay", Xdisplay);
	// With Xdisplay "5" the filter key is ":5".
	readerProps.setProperty("filterKey", ":" + Xdisplay);
	readerProps.setProperty("sessionID", sessionID);

	// check to see if this client is already connected somewhere else...
	if (terminalsByName.containsKey(readerName)) {
	    SunRayCardTerminal ct 
		= (SunRayCardTerminal)terminalsByName.get(readerName);
	    debug("sessionCreated", 
		  "existing CT found for client");
	    ct.sessionCreated(readerProps);
	    return;
	}
	
	// This code is called when a session starts.
	// (It is not called for the special case where the client is already
	//  connected elsewhere.)
	SunRayCardTerminal ct;
	try {
	    // The map entry is added before ct.sessionCreated and ctr.add, so a CardTerminalException
	    // from either is undone by the catch below. In that case the terminal is not left in
	    // terminalsByName.
	    ct = new SunRayCardTerminal(readerProps);
	    synchronized (terminalsByName) {
		terminalsByName.put(readerName, ct);
	    }

	    ct.sessionCreated(readerProps);
	    // This registers the factory with the terminal as a session listener.
	    ct.addSessionListener(this);
	    ctr.add(ct);	// adds to the CardTerminalRegistry

	    debug("sessionCreated", 
		  "added to CardTerminalRegistry: "
		  +"readerName: [" +readerName+ "] "
		  +"modelName: ["  +modelName+ "] "
		  +"deviceAddress: [" +deviceAddress+ "]");

	} catch (CardTerminalException e) {
	    synchronized (terminalsByName) {
		terminalsByName.remove(readerName);
	    }
	    debug("sessionCreated", 
		  "error adding: [" +readerName +"] "
		  +" [" +e.getMessage()+ "]");
	    return;
	}

	// We could add code here to check to see whether other SmartCard 
	// readers are already plugged in, 
	// and probably should send them a corresponding CARD_INSERTED event
    }

    private void sessionDestroyed(Properties eventProps) 
    {
	debug("sessionDestroyed", 
	      "eventProps: ["+eventProps.toString()+"]");

	String Xdisplay = eventProps.getProperty("Xdisplay");
	if (Xdisplay == null) {
	    debug("sessionDestroyed", "No X display!");
	    return;
	}

	// Unlike sessionCreated, the reader name comes from the event rather than from
	// constructReaderName.
	String readerName = eventProps.getProperty("readerName");
	if (!terminalsByName.containsKey(readerName)) {
	    debug("sessionDestroyed", 
		  "terminal not found: ["
		  +readerName+ "]");
	    return;
	}

	// forward this event to the terminal

	SunRayCardTerminal ct
	    = (SunRayCardTerminal)terminalsByName.get(readerName);
	// The terminal is notified before it leaves the registry and the map.
	ct.sessionDestroyed(eventProps);

	// A registry failure is only logged, and the map entry is still removed afterwards.
	try {
	    // remove from Card Terminal Registry
	    ctr.remove(readerName);
	} catch (CardTerminalException e) {
	    debug("sessionDestroyed", 
		  "can't remove CT from Card Terminal Registry: [" 
		  +e.getMessage()+ "]");
	}

	synchronized (terminalsByName) {
	    // remove from our Hashtable
	    terminalsByName.remove(readerName);
	}

	debug("sessionDestroyed", 
	      "readerName: ["+readerName+ "] "
	      +"Xdisplay: ["  +Xdisplay  +"]");
    }

    public void sessionEvent(Properties eventProps) 
    {
	// The "event" property must be present, since equals is called on it directly.
	String readerName = eventProps.getProperty("readerName");
	String event = eventProps.getProperty("event");

	debug("sessionEvent", 
	      "readerName: ["  +readerName  +"] "
	      +"event: ["      +event       +"] "
	      +"eventProps: [" +eventProps.toString()+"]");

	// If it's a destroy event, then inspect list of known 
	// terminals for readerName, get the CardTerminal, 
	// and send this event along to the CardTerminal.
	if (event.equals(SunRay_CTevent_SessionExit)) {
	    sessionDestroyed(eventProps);
	} else if (event.equals(SunRay_CTevent_SessionCreated)) {
	    sessionCreated(eventProps);
	} else if (event.equals(SunRay_CTevent_SessionDestroyed)) {
	    // Only SessionExit tears a terminal down. SessionDestroyed is logged and otherwise
	    // ignored.
	    debug("sessionEvent", 
		  "Advisory Session Destroyed event ignored.");
	} else if (event.equals(SunRay_CTevent_SessionConnect) 
		   || event.equals(SunRay_CTevent_SessionDisconnect)) {
	    // Ignore for now
	    ; // do nothing
	} else {
	    debug("sessionEvent", "invalid event!");
	}
    }
}
