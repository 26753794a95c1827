/*
 * Tests the Sun Ray card terminal driver against live local servers. start writes display files
 * and runs SessionManagerServer on port 7007 in a daemon thread. It then opens the factory with a
 * registry whose listener keeps every terminal in terminals and every event as a string in events.
 * Tests act through the reader library's control port 7014, the event handler's port 7013 and the
 * session manager on 7007. They check results with await, which takes matching events out of the
 * shared vector. Each test uses its own display, terminal ID and IP, so their events do not mix.
 */
package com.sun.opencard.terminal.sunray;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalListener;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.TerminalInitException;
import opencard.core.util.HexString;
import stubs.SessionManagerServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Runs the factory, its session event handler and its card terminals,
 * started once in this JVM as the host starts them, against the reader
 * library stand-in (control port 7014) and the session manager stand-in.
 */
public class SunRayTest {
    static final String DISPLAYS = "/var/opt/SUNWut/displays/";
    static final String PROC = "/tmp/SUNWut/session_proc/";
    static final Vector events = new Vector();	// "added NAME", "inserted NAME SLOT", ...
    static final Hashtable terminals = new Hashtable();	// name -> CardTerminal
    /**
     * Terminal names right after the factory's startup; a non-null value also marks that start has
     * already run.
     */
    static Vector atStart;

    @BeforeClass
    public static void start() throws Exception {
	if (atStart != null)
	    return;
	new File(DISPLAYS).mkdirs();
	new File(PROC).mkdirs();
	// Each of these files holds a SESSION line for its display; file 5 is left for
	// sessionEventsOnPort7013 to write.
	for (int i = 6; i <= 10; i++)
	    write(DISPLAYS + i, "SESSION = s" + i + "\n");
	write(DISPLAYS + "3", "SESSION = s3\n");
	// A file with no SESSION line, and one named notes, which is not a display number; neither
	// gives a terminal, as the count of six shows.
	write(DISPLAYS + "4", "no session here\n");
	write(DISPLAYS + "notes", "SESSION = s9\n");
	Thread t = new Thread(new Runnable() {
	    public void run() {
		try {
		    SessionManagerServer.main(new String[] {"7007"});
		} catch (IOException e) {
		}
	    }
	});
	t.setDaemon(true);
	t.start();
	// Opening and closing one connection, with connect's retries, waits until the session manager
	// listens before the factory starts.
	connect(7007).close();
	CardTerminalRegistry registry = new CardTerminalRegistry();
	registry.addListener(new CardTerminalListener() {
	    public void terminalAdded(CardTerminal ct) {
		terminals.put(ct.getName(), ct);
		events.addElement("added " + ct.getName());
	    }
	    public void terminalRemoved(CardTerminal ct) {
		terminals.remove(ct.getName());
		events.addElement("removed " + ct.getName());
	    }
	    public void cardInserted(CardTerminal ct, int slot) {
		events.addElement("inserted " + ct.getName() + " " + slot);
	    }
	    public void cardRemoved(CardTerminal ct, int slot) {
		events.addElement("card removed " + ct.getName() + " " + slot);
	    }
	});
	SunRayCardTerminalFactory factory = new SunRayCardTerminalFactory();
	factory.open();
	factory.createCardTerminals(registry, new String[0]);
	// Snapshot taken before any test adds or removes terminals, for
	// startMakesATerminalPerListedSession.
	atStart = new Vector(terminals.keySet());
    }

    @AfterClass
    public static void clean() {
	String[] files = {"3", "4", "5", "6", "7", "8", "9", "10", "notes"};
	for (int i = 0; i < files.length; i++)
	    new File(DISPLAYS + files[i]).delete();
	new File(PROC + "3").delete();
    }

    static void write(String file, String text) throws IOException {
	FileWriter w = new FileWriter(file);
	w.write(text);
	w.close();
    }

    static Socket connect(int port) throws Exception {
	// Retries refused connections up to 100 times, 50 ms apart, and rethrows the refusal on the
	// last try; each socket it returns times out reads after 10 s.
	for (int i = 0; ; i++) {
	    try {
		Socket s = new Socket("localhost", port);
		s.setSoTimeout(10000);
		return s;
	    } catch (ConnectException e) {
		if (i == 100)
		    throw e;
		Thread.sleep(50);
	    }
	}
    }

    /** One line to a server; its answer, each line of it. */
    static List talk(int port, String line) throws Exception {
	Socket s = connect(port);
	s.getOutputStream().write((line + "\n").getBytes("8859_1"));
	BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
	Vector lines = new Vector();
	String l;
	// Keeps only one line, except on port 7013, where every line up to the server closing the
	// connection is kept.
	while ((lines.size() == 0 || port == 7013) && (l = in.readLine()) != null)
	    lines.addElement(l);
	s.close();
	return lines;
    }

    static String control(String line) throws Exception {
	return (String) talk(7014, line).get(0);
    }

    static String sessionManager(String line) throws Exception {
	return (String) talk(7007, line).get(0);
    }

    /** The event handler's answer, less its greeting. */
    static List handler(String line) throws Exception {
	List lines = talk(7013, line);
	// The handler greets each connection first, so the greeting is checked and removed, leaving
	// only its answers.
	assertTrue(((String) lines.remove(0)).startsWith("OK/SunRayCardTerminalDriver"));
	return lines;
    }

    /** Waits for an event, and takes it. */
    static boolean await(String event) throws InterruptedException {
	for (int i = 0; i < 200; i++) {
	    // removeElement takes the event out, so a later await for the same string needs a new
	    // event. Gives up after 200 tries, 50 ms apart.
	    if (events.removeElement(event))
		return true;
	    Thread.sleep(50);
	}
	return false;
    }

    /** A reader with a card at ip, and display's session connected there. */
    static SunRayCardTerminal connected(String display, String termID, String ip, String atr)
	throws Exception {
	// After the two control lines, joined waits until the display's session is known to the
	// session manager. Only then is the session connected at ip, and the inserted event on slot 0
	// follows.
	assertEquals("OK", control("1 " + termID + " " + ip + " reader " + display));
	assertEquals("OK", control("3 " + termID + " " + atr));
	joined(display);
	sessionManager("connect s" + display + " " + ip + " 7010");
	assertTrue(await("inserted SunRayDTU|:" + display + " 0"));
	return (SunRayCardTerminal) terminals.get("SunRayDTU|:" + display);
    }

    static void joined(String display) throws Exception {
	// active answers ERR until the sid has been joined or connected, so this polls, up to 200
	// times 50 ms apart, until the card terminal has joined.
	for (int i = 0; !sessionManager("active s" + display).startsWith("OK/"); i++) {
	    assertTrue("not joined", i < 200);
	    Thread.sleep(50);
	}
    }

    @Test
    public void startMakesATerminalPerListedSession() throws Exception {
	assertEquals(6, atStart.size());
	assertTrue(atStart.containsAll(Arrays.asList(new String[] {"SunRayDTU|:3",
	    "SunRayDTU|:6", "SunRayDTU|:7", "SunRayDTU|:8", "SunRayDTU|:9", "SunRayDTU|:10"})));

	File lib = new File("/opt/SUNWut/lib/libsrcom.so.2");
	File aside = new File("/opt/SUNWut/lib/libsrcom.so.2.aside");
	// With the library renamed aside, a new factory's createCardTerminals must throw
	// TerminalInitException; finally renames it back so the other tests still have it.
	assertTrue(lib.renameTo(aside));
	try {
	    new SunRayCardTerminalFactory().createCardTerminals(new CardTerminalRegistry(),
								new String[0]);
	    fail("no TerminalInitException");
	} catch (TerminalInitException e) {
	} finally {
	    aside.renameTo(lib);
	}
    }

    @Test
    public void sessionEventsOnPort7013() throws Exception {
	// Written now, not in start, so display 5 gets its terminal from CREATE_SESSION rather than at
	// startup.
	write(DISPLAYS + "5", "SESSION = s5\n");
	assertEquals(Arrays.asList(new String[] {"There is no help for the weary",
						 "OK/HELP/DONE"}), handler("HELP"));
	assertEquals(Arrays.asList(new String[] {"OK/CREATE_SESSION: [5]",
						 "OK/CREATE_SESSION/DONE"}),
		     handler("CREATE_SESSION :5"));
	// Checked without waiting: the added event is already recorded by the time the handler's
	// answer ends.
	assertTrue(events.removeElement("added SunRayDTU|:5"));
	// a display named again finds its card terminal
	assertEquals("OK/CREATE_SESSION: [5]", handler("create_session :05.0").get(0));
	assertEquals(Arrays.asList(new String[] {"OK/DESTROY_SESSION: [5]",
						 "OK/DESTROY_SESSION/DONE"}),
		     handler("DESTROY_SESSION :5"));
	assertTrue(terminals.containsKey("SunRayDTU|:5"));
	assertFalse(events.contains("removed SunRayDTU|:5"));

	// Each bad display gives its own ERR line, then one more for having no valid display, yet the
	// command still ends with OK/CREATE_SESSION/DONE.
	assertEquals(Arrays.asList(new String[] {"ERR/Invalid X Display: [foo]",
						 "ERR/Not Sun Ray X Display: [:4]",
						 "ERR/No valid Sun Ray X displays specified",
						 "OK/CREATE_SESSION/DONE"}),
		     handler("CREATE_SESSION foo :4"));
	assertEquals(Arrays.asList(new String[] {"ERR/No Command Seen/DONE"}), handler(""));
	assertEquals(Arrays.asList(new String[] {"ERR/Unrecognized Command/DONE"}),
		     handler("BOGUS :5"));

	// a post that comes while another is served waits for it
	Socket first = connect(7013);
	BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream()));
	assertTrue(in.readLine().startsWith("OK/SunRayCardTerminalDriver"));
	Socket second = connect(7013);
	first.getOutputStream().write("HELP\n".getBytes());
	// The first post is read to its end and closed before the second is written. The second still
	// gets its greeting, so it was held rather than refused.
	while (in.readLine() != null)
	    ;
	first.close();
	second.getOutputStream().write("HELP\n".getBytes());
	in = new BufferedReader(new InputStreamReader(second.getInputStream()));
	assertTrue(in.readLine().startsWith("OK/SunRayCardTerminalDriver"));
	second.close();
    }

    @Test
    public void sessionManagerConnectsDisconnectsAndEnds() throws Exception {
	SunRayCardTerminal ct = connected("6", "T6", "10.0.0.6", "3b0206");
	assertTrue(ct.isCardPresent());
	// Disconnecting at the terminal's IP releases the reader, which shows as a card removed.
	sessionManager("disconnect s6 10.0.0.6");
	assertTrue(await("card removed SunRayDTU|:6 0"));
	assertFalse(ct.isCardPresent());
	// the reader was released: it is allocated again
	sessionManager("connect s6 10.0.0.6 7010");
	assertTrue(await("inserted SunRayDTU|:6 0"));
	sessionManager("end s6");
	assertTrue(await("removed SunRayDTU|:6"));
	assertFalse(terminals.containsKey("SunRayDTU|:6"));

	// a poller on an idle connection stops when asked
	Properties props = new Properties();
	props.setProperty("readerName", "idle");
	props.setProperty("sessionID", "s11");
	// A terminal made here, outside the factory, and never added to the registry.
	SunRayCardTerminal idle = new SunRayCardTerminal(props);
	String[] timeouts = {"sessionManagerReadTimeout", "sessionManagerRestartTimeout",
			     "sessionManagerReopenTimeout"};
	for (int i = 0; i < timeouts.length; i++) {
	    // The three private timeout fields are set to 100 by reflection before sessionCreated
	    // starts the poller.
	    Field timeout = SunRayCardTerminal.class.getDeclaredField(timeouts[i]);
	    timeout.setAccessible(true);
	    timeout.setInt(idle, 100);
	}
	idle.sessionCreated(props);
	joined("11");
	idle.stopSMthread();
	Field poller = SunRayCardTerminal.class.getDeclaredField("sessionMgrPoller");
	poller.setAccessible(true);
	// The poller field is null once the poller has stopped; this waits up to 100 times 50 ms.
	for (int i = 0; poller.get(idle) != null; i++) {
	    assertTrue("poller still runs", i < 100);
	    Thread.sleep(50);
	}
	// and runs again for the next session event
	idle.sessionCreated(props);
	Thread.sleep(300);
	assertNotNull(poller.get(idle));
	idle.stopSMthread();
    }

    @Test
    public void cardAnswersThroughItsTerminal() throws Exception {
	SunRayCardTerminal ct = connected("7", "T7", "10.0.0.7", "3b0207");
	assertTrue(ct.isCardPresent(0));
	CardID id = ct.getCardID(0);
	assertEquals("3B 02 07", HexString.hexify(id.getATR()));
	// The same CardID object comes back while the card stays; after close a new one is made.
	assertSame(id, ct.getCardID(0));
	ct.close();
	assertNotSame(id, ct.getCardID(0));
	CommandAPDU command = new CommandAPDU(HexString.parseHexString("00CA0000021234"));
	// The command's data 12 34 comes back as the answer's data, followed by status bytes 90 00.
	assertEquals("12 34 90 00", HexString.hexify(ct.sendAPDU(0, command).getBytes()));
	try {
	    ct.sendAPDU(1, command);
	    fail("slot 1");
	} catch (CardTerminalException e) {
	}
	try {
	    ((CardTerminal) terminals.get("SunRayDTU|:3")).sendAPDU(0, command);
	    fail("not allocated");
	} catch (CardTerminalException e) {
	    assertEquals("reader not allocated", e.getMessage());
	}
    }

    @Test
    public void libraryCardEventsReachOnlyAnAllocatedReader() throws Exception {
	SunRayCardTerminal ct = connected("8", "T8", "10.0.0.8", "3b0208");
	assertEquals("3B 02 08", HexString.hexify(ct.getCardID(0).getATR()));
	// Removing and inserting the card at reader T8 reaches the terminal connected to it; after
	// reinsertion getCardID reports the new card's ATR.
	assertEquals("OK", control("4 T8"));
	assertTrue(await("card removed SunRayDTU|:8 0"));
	assertEquals("OK", control("3 T8 3b0218"));
	assertTrue(await("inserted SunRayDTU|:8 0"));
	// the other card's ID
	assertEquals("3B 02 18", HexString.hexify(ct.getCardID(0).getATR()));

	assertEquals("OK", control("1 T2 10.0.0.2 spare reader"));
	int before = events.size();
	assertEquals("OK", control("3 T2 3b0202"));
	assertEquals("OK", control("4 T2"));
	// Reader T2 is allocated to no terminal, so removing and inserting its card adds no event.
	assertEquals(before, events.size());
    }

    @Test
    public void allocationFailuresOnConnect() throws Exception {
	// an empty reader: no card is signalled, and the next connect finds the card
	assertEquals("OK", control("1 T9 10.0.0.9 reader 9"));
	joined("9");
	sessionManager("connect s9 10.0.0.9 7010");
	// The reader had no card at connect, so disconnect gives card removed with no inserted event
	// before it.
	sessionManager("disconnect s9 10.0.0.9");
	assertTrue(await("card removed SunRayDTU|:9 0"));
	assertFalse(events.contains("inserted SunRayDTU|:9 0"));
	assertEquals("OK", control("3 T9 3b0209"));
	sessionManager("connect s9 10.0.0.9 7010");
	assertTrue(await("inserted SunRayDTU|:9 0"));
	// a reader in use: the card terminal's session ends
	joined("10");
	sessionManager("connect s10 10.0.0.9 7010");
	assertTrue(await("removed SunRayDTU|:10"));
	assertFalse(events.contains("inserted SunRayDTU|:10 0"));
    }

    @Test
    public void clientAuthorizedIsRootOrTheDisplaysOwner() throws Exception {
	SunRayCardTerminal ct = (SunRayCardTerminal) terminals.get("SunRayDTU|:3");
	// Before the session's proc file exists, even uid 1234 is refused. Once the file names uid
	// 1234, uid 0 and 1234 pass and 99 does not.
	assertFalse(ct.isClientAuthorized(1234));
	write(PROC + "3", "uid = 1234\n");
	assertTrue(ct.isClientAuthorized(0));
	assertTrue(ct.isClientAuthorized(1234));
	assertFalse(ct.isClientAuthorized(99));
    }

    @Test
    public void internalFeatures() {
	SunRayCardTerminal ct = (SunRayCardTerminal) terminals.get("SunRayDTU|:3");
	Properties caps = ct.internalFeatures(new Properties());
	// Eight entries in all, one of them featureList, which names seven.
	assertEquals(8, caps.size());
	assertEquals("green", caps.getProperty("led.0"));
	assertEquals("3", caps.getProperty("Xdisplay"));
	assertEquals("display keyboard leds led.0 removable SPEM Xdisplay",
		     caps.getProperty("featureList"));
    }
}
