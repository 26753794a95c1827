/*
 * Integration tests that start the SessionManagerServer and utauthd in daemon threads of this JVM,
 * then act as terminals over TCP. They check both the protocol replies and the text utauthd writes
 * to System.err. All tests share one running daemon, one captured log, and the static
 * Configuration and AuthModule fields. setUp records the log length so logged() searches only the
 * current test's output, and tearDown resets the settings tests change. Some tests create files
 * under fixed system paths and delete them in finally blocks.
 */
package auth.utauthd;

import auth.protocol.Protocol;
import stubs.SessionManagerServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Drives utauthd, started in this JVM from the shipped settings, as
 * terminals do, with the session manager stand-in running.
 */
public class UtauthdTest {
    /**
     * Every byte written to System.err after start is appended here as a char, so it holds the
     * whole run's output. It is a StringBuffer because daemon threads append to it while the test
     * thread reads it.
     */
    static final StringBuffer log = new StringBuffer();
    static File dir;
    /**
     * Offset into log where the current test's output starts; setUp sets it, and a test may move
     * it forward to ignore its own earlier output.
     */
    int mark;
    /**
     * AuthModule.modules as it was before the test, so tests that install a fresh Vector get the
     * configured modules back in tearDown.
     */
    Vector modules;

    /**
     * One simulated terminal; each instance owns its socket and reader, which stay open until a
     * test closes them or utauthd does.
     */
    static class Term {
	Socket s;
	BufferedReader in;

	Term() throws IOException {
	    // The default port comes from Configuration, so a Term can only be made once start has run
	    // utauthd with its settings.
	    this(Configuration.port);
	}

	Term(int port) throws IOException {
	    s = new Socket("localhost", port);
	    // The five-second read timeout stops a test from hanging when utauthd sends nothing;
	    // readLine then throws SocketTimeoutException.
	    s.setSoTimeout(5000);
	    in = new BufferedReader(new InputStreamReader(s.getInputStream(),
							  "8859_1"));
	}

	void send(String line) throws IOException {
	    // Each message is one newline-terminated line, encoded as ISO-8859-1 to match the reader.
	    s.getOutputStream().write((line + "\n").getBytes("8859_1"));
	}

	void insert(String type, String id, String sn, String more)
	    throws IOException {
	    // Sends an insert for token type.id at terminal serial sn. more is appended as is, so it
	    // must begin with a space, e.g. " tokenSeq=3".
	    send("infoReq event=insert type=" + type + " id=" + id
		 + " hw=corona sn=" + sn + " fw=3.0 pn=32768" + more);
	}

	Hashtable read() throws IOException {
	    String line = in.readLine();
	    // A null line means utauthd closed the connection, and this turns it into an assertion
	    // failure.
	    assertNotNull("connection closed", line);
	    return Protocol.parse(line);
	}

	Hashtable read(String command) throws IOException {
	    Hashtable m = read();
	    // The parsed message's command name is looked up under the _command key and must equal
	    // command.
	    assertEquals(command, m.get("_command"));
	    return m;
	}

	/**
	 * True on end of stream or any other IOException; a read timeout counts as still open. A line
	 * that does arrive is consumed and also reported as open.
	 */
	boolean closed() throws IOException {
	    try {
		return in.readLine() == null;
	    } catch (SocketTimeoutException e) {
		return false;
	    } catch (IOException e) {
		return true;
	    }
	}
    }

    static Thread thread(Runnable r) {
	Thread t = new Thread(r);
	// Daemon threads, so the servers, which keep running, do not keep the JVM alive after the
	// tests.
	t.setDaemon(true);
	t.start();
	return t;
    }

    @BeforeClass
    public static void start() throws Exception {
	start("etc/utauthd.properties");
    }

    /** Start the stand-in and utauthd with these settings, once. */
    static void start(final String settings) throws Exception {
	// dir also marks that start has run, so the servers are started at most once per JVM even
	// though every test class run calls this.
	if (dir != null)
	    return;
	dir = Files.createTempDirectory("utauthd").toFile();
	final PrintStream err = System.err;
	// Copies each byte to log and to the real stream; the true flag makes the PrintStream flush on
	// println, so lines reach log promptly.
	System.setErr(new PrintStream(new OutputStream() {
	    public void write(int b) {
		log.append((char) b);
		err.write(b);
	    }
	}, true));
	thread(new Runnable() {
	    public void run() {
		try {
		    SessionManagerServer.main(new String[0]);
		} catch (IOException e) {
		    fail("session manager: " + e);
		}
	    }
	});
	thread(new Runnable() {
	    public void run() {
		utauthd.main(new String[] {settings});
	    }
	});
	// Polls up to 100 times at 50 ms, about five seconds, for this startup notice; port 7009 is
	// expected to come from the settings file.
	String listening = "notice: utauthd: listening on port 7009";
	for (int i = 0; i < 100 && !log.toString().contains(listening); i++)
	    Thread.sleep(50);
	assertTrue(log.toString().contains(listening));
    }

    @Before
    public void setUp() throws Exception {
	mark = log.length();
	modules = AuthModule.modules;
	// Each test starts with a session command that reads and discards its stdin, so session starts
	// succeed unless a test says otherwise.
	sessionCommand("/bin/sh -c cat>/dev/null");
    }

    @After
    public void tearDown() {
	AuthModule.modules = modules;
	// Restores fixed values, so later tests run with LAN connections allowed, no unclaimed-token
	// delay, a 60-second timeout and redirect tokens accepted.
	Configuration.allowLANConnections = true;
	Configuration.noClaimSleepTime = 0L;
	Configuration.timeout = 60000;
	Configuration.acceptRedirectToken = true;
    }

    /** Point the default service type at command, in a file of its own. */
    static void sessionCommand(String command) throws IOException {
	// Each call makes a new temp file in dir, so a test's command never lands in a file utauthd
	// read earlier.
	File f = File.createTempFile("sessionTypes", ".properties", dir);
	// Only the default service type is defined, as default.start=command.
	write(f, "default.start=" + command + "\n");
	Configuration.sessionTypesFileName = f.getPath();
    }

    static void write(File f, String text) throws IOException {
	FileWriter w = new FileWriter(f);
	w.write(text);
	w.close();
    }

    static String read(File f) throws IOException {
	return new String(Files.readAllBytes(f.toPath()), "8859_1");
    }

    /** Wait for text in the log written since this test began. */
    boolean logged(String text) throws InterruptedException {
	// Same 100 × 50 ms polling as start; searching from mark keeps matches from earlier tests out.
	for (int i = 0; i < 100; i++) {
	    if (log.substring(mark).contains(text))
		return true;
	    Thread.sleep(50);
	}
	return false;
    }

    /** One request to the session manager stand-in. */
    static String sessionManager(String line) throws IOException {
	// Opens one connection per request to the session manager on port 7007 and reads a single
	// answer line.
	Socket s = new Socket("localhost", 7007);
	s.getOutputStream().write((line + "\n").getBytes("8859_1"));
	String answer = new BufferedReader(
	    new InputStreamReader(s.getInputStream())).readLine();
	s.close();
	return answer;
    }

    @Test
    public void insertIsClaimedByTheConfiguredModule() throws Exception {
	Term t = new Term();
	// Type pseudo and id start1 give token pseudo.start1 and terminal IEEE802.start1 in the log;
	// tokenSeq=3 is echoed back in connInf.
	t.insert("pseudo", "start1", "start1", " tokenSeq=3");
	Hashtable m = t.read("connInf");
	assertEquals("allowed", m.get("access"));
	assertEquals("Example", m.get("module"));
	assertEquals("pseudo.start1", m.get("token"));
	assertEquals("3", m.get("tokenSeq"));
	assertTrue(logged("CONNECT IEEE802.start1, pseudo.start1"));
    }

    @Test
    public void adminDataNamesTokensAndRecordsEvents() throws Exception {
	Term t = new Term();
	t.insert("mobile", "alice", "ev1", "");
	// The mobile token alice is named user.alice in connInf, while the event log below still names
	// it mobile.alice.
	assertEquals("user.alice", t.read("connInf").get("token"));
	t.send("infoReq event=remove type=mobile id=alice hw=corona sn=ev1");
	assertTrue(logged("DESTROY user.alice"));
	String user = "userEvent token=mobile.alice terminal=SunRay.ev1"
	    + " module=n/a tokenSeq=-1 event=";
	String desktop = "desktopEvent model=SunRay serial=ev1 id=ev1 event=";
	assertTrue(logged(user + "insert"));
	assertTrue(logged(user + "remove"));
	// The desktop event reports exist=true after the insert and exist=false after the remove, with
	// no session in either case.
	assertTrue(logged(desktop + "exist=true,session=false version=3.0"));
	assertTrue(logged(desktop + "exist=false,session=false version=3.0"));
    }

    @Test
    public void modulesAreAskedInOrderAndTheFirstClientWins() throws Exception {
	// Probe loaded with empty arguments does not claim, so Example gets the token. With "claim",
	// Probe is asked first and wins.
	AuthModule.modules = new Vector();
	AuthModule.load("Probe", "");
	AuthModule.load("Example", "");
	Term t = new Term();
	t.insert("pseudo", "order1", "order1", "");
	assertEquals("Example", t.read("connInf").get("module"));

	AuthModule.modules = new Vector();
	AuthModule.load("Probe", "claim");
	AuthModule.load("Example", "");
	t = new Term();
	t.insert("pseudo", "order2", "order2", "");
	assertEquals("Probe", t.read("connInf").get("module"));
    }

    @Test
    public void unclaimedInsertIsRefused() throws Exception {
	AuthModule.modules = new Vector();
	Term t = new Term();
	t.insert("pseudo", "none1", "none1", "");
	// With no modules nothing claims the token, so utauthd reports the error with state
	// disconnected and closes the socket.
	Hashtable m = t.read("protocolErrorInf");
	assertEquals("disconnected", m.get("state"));
	assertTrue(((String) m.get("error")).startsWith("unclaimed token"));
	assertTrue(t.closed());
	// with noClaimSleepTime the connection waits for the error, still kept alive
	Configuration.noClaimSleepTime = 600L;
	long begin = System.currentTimeMillis();
	t = new Term();
	t.insert("pseudo", "none2", "none2", "");
	// During the 600 ms delay a keepAliveReq is still answered before the error arrives; the 550
	// ms bound leaves room for timer slack.
	t.send("keepAliveReq hw=corona");
	t.read("keepAliveCnf");
	m = t.read("protocolErrorInf");
	assertTrue(System.currentTimeMillis() - begin >= 550);
	assertTrue(((String) m.get("error")).startsWith("unclaimed token"));
	assertTrue(t.closed());
	assertTrue(logged("serial=none2 id=none2 event=exist=false"));
    }

    @Test
    public void connRspStartsTheSessionAndConnectsIt() throws Exception {
	File params = new File(dir, "params");
	sessionCommand("/bin/sh -c cat>" + params);
	String sid = "pseudo.s1@localhost:7007";
	// Joining the session id on the session manager lets this socket receive the connect message
	// sent for that session.
	Socket member = new Socket("localhost", 7007);
	member.setSoTimeout(5000);
	member.getOutputStream().write(("join " + sid + "\n").getBytes());
	BufferedReader sm = new BufferedReader(
	    new InputStreamReader(member.getInputStream()));
	assertEquals("OK/join " + sid, sm.readLine());

	Term t = new Term();
	t.insert("pseudo", "s1", "sess1", " startRes=1280x1024");
	t.read("connInf");
	t.send("connRsp pn=40001 hw=corona");
	assertEquals("connect 127.0.0.1", sm.readLine());
	assertEquals("OK/active " + sid + " 127.0.0.1 40001",
		     sessionManager("active " + sid));
	String p = read(params);
	// The command writes its stdin to params, so the file shows the variables utauthd passes in
	// order; the last line is CALLBACK_COOKIE with 32 lowercase hex digits.
	assertTrue(p, p.startsWith("CORONA_SESSION=" + sid + "\n"
		+ "TOKEN_IDENTITY=pseudo.s1\nINSERT_TOKEN=pseudo.s1\n"
		+ "TERMINAL_ID=IEEE802.sess1\nMODEL_ID=SunRay\n"
		+ "TOKEN_SET=pseudo.s1\nCURRENT_RESOLUTION=1280x1024\n"));
	assertTrue(p, p.matches("(?s).*\nCALLBACK_COOKIE=[0-9a-f]{32}\n"));
	member.close();
    }

    @Test
    public void failingSessionCommandDeniesAccess() throws Exception {
	// /bin/false exits nonzero, so the start is logged as SESSION_ERROR, the token is destroyed
	// and the terminal gets discInf denied.
	sessionCommand("/bin/false");
	Term t = new Term();
	t.insert("pseudo", "f1", "fail1", "");
	t.read("connInf");
	t.send("connRsp pn=40002 hw=corona");
	assertEquals("denied", t.read("discInf").get("access"));
	assertTrue(logged("SESSION_ERROR pseudo.f1"));
	assertTrue(logged("DESTROY pseudo.f1"));
	assertTrue(t.closed());
    }

    @Test
    public void removeDiscReqAndCloseEndTheRecord() throws Exception {
	Term t = new Term();
	t.insert("pseudo", "rm1", "rm1", "");
	t.read("connInf");
	t.send("connRsp pn=40003 hw=corona");
	assertTrue(logged("SESSION_OK pseudo.rm1"));
	// A remove after connecting ends the record with discInf denied, but the connection stays
	// usable, as the keepalive that follows shows.
	t.send("infoReq event=remove type=pseudo id=rm1 hw=corona sn=rm1");
	assertEquals("denied", t.read("discInf").get("access"));
	assertTrue(logged("DESTROY pseudo.rm1"));
	t.send("keepAliveReq hw=corona");
	t.read("keepAliveCnf");

	// The same terminal inserts a new token; discReq then closes the connection and destroys it.
	// Closing from the terminal side also destroys rm3.
	t.insert("pseudo", "rm2", "rm1", "");
	t.read("connInf");
	t.send("discReq cause=redirect hw=corona");
	assertTrue(t.closed());
	assertTrue(logged("DESTROY pseudo.rm2"));

	t = new Term();
	t.insert("pseudo", "rm3", "rm3", "");
	t.read("connInf");
	t.s.close();
	assertTrue(logged("DESTROY pseudo.rm3"));
    }

    @Test
    public void sameTerminalAgainReplacesItsOldConnection() throws Exception {
	Term a = new Term();
	a.insert("pseudo", "dup1", "dup1", "");
	a.read("connInf");
	Term b = new Term();
	// A second connection for the same terminal id makes utauthd close the first one.
	b.insert("pseudo", "dup1", "dup1", "");
	b.read("connInf");
	assertTrue(a.closed());
	assertTrue(logged("reauthenticatingDuplicateTID"));
    }

    @Test
    public void redirectedInsertIsTheRealToken() throws Exception {
	File params = new File(dir, "redirect");
	sessionCommand("/bin/sh -c cat>" + params);
	String redirect = " cause=redirect realType=mobile realId=r1u"
	    + " tokenSet=pseudo.r0,mobile.r1u";
	Term t = new Term();
	t.insert("pseudo", "r1", "red1", redirect);
	// With acceptRedirectToken, realType and realId become the token. The TOKEN_SET passed to the
	// session names the inserted id r1, not r0 from the message.
	assertEquals("mobile.r1u", t.read("connInf").get("token"));
	t.send("connRsp pn=40004 hw=corona");
	assertTrue(logged("SESSION_OK mobile.r1u"));
	assertTrue(read(params).contains("\nTOKEN_SET=pseudo.r1,mobile.r1u\n"));

	Configuration.acceptRedirectToken = false;
	t = new Term();
	t.insert("pseudo", "r2", "red2", redirect);
	// With redirects refused, the inserted pseudo token is kept.
	assertEquals("pseudo.r2", t.read("connInf").get("token"));
    }

    @Test
    public void hotdeskTokenLeavesItsFirstTerminal() throws Exception {
	Term a = new Term();
	a.insert("mobile", "h1", "hotA", "");
	a.read("connInf");
	a.send("connRsp pn=40005 hw=corona");
	assertTrue(logged("SESSION_OK mobile.h1"));
	Term b = new Term();
	b.insert("mobile", "h1", "hotB", "");
	b.read("connInf");
	b.send("connRsp pn=40006 hw=corona");
	// Connecting a mobile token at a second terminal disconnects the session at the first.
	assertEquals("denied", a.read("discInf").get("access"));
	assertTrue(logged("Disconnected session by token: mobile.h1"));

	// a token of another type may be at two terminals at once
	Term c = new Term();
	c.insert("pseudo", "h2", "hotC", "");
	c.read("connInf");
	c.send("connRsp pn=40007 hw=corona");
	assertTrue(logged("SESSION_OK pseudo.h2"));
	// Moving mark stops the next logged call from matching c's SESSION_OK.
	mark = log.length();
	Term d = new Term();
	d.insert("pseudo", "h2", "hotD", "");
	d.read("connInf");
	d.send("connRsp pn=40008 hw=corona");
	assertTrue(logged("SESSION_OK pseudo.h2"));
	// With no data for 500 ms, closed() returns false, which shows c kept its connection while d
	// used the same token.
	c.s.setSoTimeout(500);
	assertFalse(c.closed());
    }

    @Test
    public void destroyRewritesTheCtokenFile() throws Exception {
	// A fixed system path, so the test needs write access there; the file is removed in finally.
	File ctokens = new File("/var/opt/SUNWut/ctokens");
	ctokens.mkdirs();
	File f = new File(ctokens, "mobile.c1");
	write(f, "TOKEN=user.c1\nINSERT_TOKEN=mobile.c1\nTOKEN_SET=mobile.c1\n"
	      + "OTHER=1\n");
	try {
	    Term t = new Term();
	    t.insert("mobile", "c1", "ct1", "");
	    t.read("connInf");
	    t.s.close();
	    assertTrue(logged("DESTROY mobile.c1"));
	    // On destroy, INSERT_TOKEN and TOKEN_SET are rewritten to the TOKEN value, while other
	    // lines stay as they were.
	    assertEquals("TOKEN=user.c1\nINSERT_TOKEN=user.c1\n"
			 + "TOKEN_SET=user.c1\nOTHER=1\n", read(f));
	} finally {
	    f.delete();
	}
    }

    @Test
    public void keepAlive() throws Exception {
	Term t = new Term();
	// The packet and loss counts are kept and appear in the terminal's status once the insert has
	// created its record; a keepAliveReq without fields is still answered.
	t.send("keepAliveReq hw=corona pktCount=7 lossCount=2");
	t.read("keepAliveCnf");
	t.send("keepAliveReq");
	t.read("keepAliveCnf");
	t.insert("pseudo", "ka1", "ka1", "");
	t.read("connInf");
	ByteArrayOutputStream status = new ByteArrayOutputStream();
	AuthRecord.status(status, "terminalCID=IEEE802.ka1");
	assertTrue(status.toString().contains(
	    "terminalPackets=7\nterminalLostPackets=2\n"));

	// With a 300 ms timeout, an idle connection gets keepAliveInf after about 300 ms and is closed
	// after about another 300 ms; the 250 and 550 bounds leave slack.
	Configuration.timeout = 300;
	t = new Term();
	long begin = System.currentTimeMillis();
	t.read("keepAliveInf");
	assertTrue(System.currentTimeMillis() - begin >= 250);
	assertTrue(t.closed());
	assertTrue(System.currentTimeMillis() - begin >= 550);
    }

    @Test
    public void onlyListedNetworksAreServed() throws Exception {
	File networks = new File("/etc/inet/networks");
	File netmasks = new File("/etc/inet/netmasks");
	// Stops if the file already exists, so the test never overwrites or deletes an existing one.
	assertFalse("/etc/inet/networks exists already", networks.exists());
	networks.getParentFile().mkdirs();
	try {
	    write(networks, "other 10.99.0.0 # SUNRAY ADD\nlo 127.0.0.0\n");
	    write(netmasks, "10.99.0.0 255.255.0.0\n127.0.0.0 255.0.0.0\n");
	    Configuration.allowLANConnections = false;
	    Term t = new Term();
	    t.send("keepAliveReq hw=corona");
	    assertTrue(t.closed());

	    Configuration.noClaimSleepTime = 600L;
	    long begin = System.currentTimeMillis();
	    t = new Term();
	    // With noClaimSleepTime set, the refused connection is held for about 600 ms before it is
	    // closed.
	    assertTrue(t.closed());
	    assertTrue(System.currentTimeMillis() - begin >= 550);

	    Thread.sleep(50);
	    // Marking loopback lets the next connection through with no restart, so utauthd reads the
	    // file again after it changes.
	    write(networks, "lo 127.0.0.0 # SUNRAY ADD\n");
	    t = new Term();
	    t.send("keepAliveReq hw=corona");
	    t.read("keepAliveCnf");
	} finally {
	    Configuration.allowLANConnections = true;
	    networks.delete();
	    netmasks.delete();
	}
    }
}
