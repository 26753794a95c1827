/*
 * Drives utauthd end to end for multihead groups. start writes eight groups, g2 to g9, to the
 * admin file and boots utauthd on port 7009 with control port 7010. Each test takes its own group
 * number, so terminals and sessions of different tests do not meet. Results are read back from the
 * session manager's active answer, the control port's status and gotTerminal, the terminal's own
 * messages and utauthd's log. A test that turns group management off or rewrites the admin file
 * puts it back: the flag in tearDown, the file at the end of the test.
 */
package auth.utauthd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Multihead groups, with utauthd started in this JVM from the shipped
 * settings with TerminalGroup first and group management on, its
 * administration data in a file of the test's own, and a peer utauthd
 * in a process of its own.  Group gN is IEEE802.mhNs, then its primary
 * IEEE802.mhNp, with private data layout=N.
 */
public class MultiheadTest {
    static File dir, admin;
    static Process peer;
    /**
     * Base admin text. start appends the groups to it, and tests that change the admin data write
     * their text from this value.
     */
    static String groups = "multihead=true\n";
    UtauthdTest u = new UtauthdTest();

    @BeforeClass
    public static void start() throws Exception {
	dir = Files.createTempDirectory("multihead").toFile();
	admin = new File(dir, "admin.properties");
	// For n=2 this appends group.g2=IEEE802.mh2s IEEE802.mh2p, primary.g2=IEEE802.mh2p and
	// data.g2=layout=2, so the secondary is listed first, as slot 0, and the primary second, as
	// slot 1.
	for (int n = 2; n < 10; n++)
	    groups += "group.g" + n + "=IEEE802.mh" + n + "s IEEE802.mh" + n
		+ "p\nprimary.g" + n + "=IEEE802.mh" + n + "p\ndata.g" + n
		+ "=layout=" + n + "\n";
	UtauthdTest.write(admin, groups);
	// The peer started later uses port 7109 and control port 7110 and names 7010 as its peer, so
	// each side lists the other's control port.
	UtauthdTest.start(settings("utauthd.properties", 7009, 7010, 7110));
    }

    @AfterClass
    public static void stopPeer() {
	if (peer != null)
	    peer.destroy();
    }

    @Before
    public void setUp() throws Exception {
	u.setUp();
    }

    @After
    public void tearDown() {
	u.tearDown();
	// The flag is static, so restoring it here keeps the test that turns it off from reaching
	// later tests.
	Configuration.enableGroupManager = true;
    }

    /** The shipped settings, for group management on these ports. */
    static String settings(String name, int port, int control, int peer)
	throws Exception {
	Properties p = new Properties();
	FileInputStream in =
	    new FileInputStream("../utauthd/etc/utauthd.properties");
	p.load(in);
	in.close();
	p.setProperty("port", "" + port);
	p.setProperty("controlPort", "" + control);
	p.setProperty("peers", "localhost:" + peer);
	p.setProperty("enableGroupManager", "true");
	// TerminalGroup is listed before Example; with group management off, Example claims the
	// secondary instead.
	p.setProperty("modules", "TerminalGroup Example");
	p.setProperty("adminFileName", admin.getPath());
	File f = new File(dir, name);
	FileOutputStream out = new FileOutputStream(f);
	p.store(out, null);
	out.close();
	return f.getPath();
    }

    /** Write the administration data; wait until utauthd read it. */
    void admin(String text) throws Exception {
	u.mark = UtauthdTest.log.length();
	UtauthdTest.write(admin, text);
	assertTrue(u.logged("admin: read"));
    }

    UtauthdTest.Term secondary(int n, int port) throws Exception {
	UtauthdTest.Term t = new UtauthdTest.Term(port);
	t.insert("pseudo", "mh" + n + "s", "mh" + n + "s", "");
	return t;
    }

    /** The stand-in's answer to active sid, once it holds text. */
    static String active(String sid, String text) throws Exception {
	String a = "";
	// Polls up to 100 times, 50 ms apart. The sleep is in the update clause, so the first query is
	// immediate. The last answer is returned even if text never shows, leaving the caller's assert
	// to report it.
	for (int i = 0; i < 100 && !a.contains(text); i++, Thread.sleep(50))
	    a = UtauthdTest.sessionManager("active " + sid);
	return a;
    }

    static String gotTerminal(String sn) throws Exception {
	return ControlPortTest.control("gotTerminal IEEE802." + sn);
    }

    @Test
    public void primaryConnectsEverySlotOfItsGroup() throws Exception {
	UtauthdTest.Term t = new UtauthdTest.Term();
	String sid = ControlPortTest.session(t, "mh2p")[0];
	assertTrue(UtauthdTest.read(new File(UtauthdTest.dir, "mh2p"))
		   .contains("\nGROUP_PRIVATE_DATA=layout=2\n"));
	assertEquals("OK/active " + sid + " 127.0.0.1 40100 ip0= port0=  "
		     + "ip1=127.0.0.1 port1=40100 layout=2",
		     active(sid, "layout"));
	String status = ControlPortTest.control("status terminalCID=IEEE802.mh2p");
	assertTrue(status, status.endsWith("\nMultiheadGroupName=g2\n"
	    + "MultiheadTerminalIndex=1\nMultiheadData=layout=2\n"
	    + "MultiheadPrimary=true\nend\n"));
    }

    @Test
    public void secondaryJoinsItsLocalPrimarysSession() throws Exception {
	String sid = ControlPortTest.session(new UtauthdTest.Term(), "mh3p")[0];
	UtauthdTest.Term s = secondary(3, 7009);
	Hashtable m = s.read("connInf");
	assertEquals("TerminalGroup", m.get("module"));
	// The secondary's connInf carries its primary's token, and the active answer below shows it
	// joining that session.
	assertEquals("pseudo.mh3p", m.get("token"));
	s.send("connRsp pn=40200 hw=corona");
	assertEquals("OK/active " + sid + " 127.0.0.1 40100 ip0=127.0.0.1 "
		     + "port0=40200 ip1=127.0.0.1 port1=40100 layout=3",
		     active(sid, "port0=40200"));
    }

    @Test
    public void secondaryOfAPeersPrimaryIsRedirectedThere() throws Exception {
	File log = new File(dir, "peer.log");
	// The peer runs as a separate JVM with this class path, and stopPeer destroys it after all
	// tests.
	peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
	    "-cp", System.getProperty("java.class.path"), "auth.utauthd.utauthd",
	    settings("peer.properties", 7109, 7110, 7010))
	    .redirectErrorStream(true).redirectOutput(log).start();
	for (int i = 0; i < 200 && !UtauthdTest.read(log).contains("listening");
	     i++)
	    Thread.sleep(50);
	UtauthdTest.Term p = new UtauthdTest.Term(7109);
	p.insert("pseudo", "mh4p", "mh4p", "");
	p.read("connInf");

	// mh4s is inserted here while its primary mh4p is connected on the peer, so the answer is
	// redirectInf, not connInf.
	Hashtable m = secondary(4, 7009).read("redirectInf");
	assertEquals("127.0.0.1", m.get("authipa"));
	assertEquals("7009", m.get("authport"));
	assertEquals("pseudo", m.get("realType"));
	assertEquals("mh4s", m.get("realId"));
	assertEquals("OK/gotTerminal result=0\n", gotTerminal("mh4s"));
    }

    @Test
    public void orphanSecondaryIsHeldAndToldNothing() throws Exception {
	UtauthdTest.Term s = secondary(5, 7009);
	assertTrue(u.logged("findTerminal IEEE802.mh5s: null"));
	// A read that times out after one second is the pass; any line received fails the test.
	s.s.setSoTimeout(1000);
	try {
	    fail("got " + s.in.readLine());
	} catch (SocketTimeoutException e) {
	}
	assertEquals("OK/gotTerminal result=1\n", gotTerminal("mh5s"));
    }

    @Test
    public void changedGroupsResetTheirTerminals() throws Exception {
	UtauthdTest.Term n = new UtauthdTest.Term();
	ControlPortTest.session(n, "mh6n");
	UtauthdTest.Term p = new UtauthdTest.Term();
	ControlPortTest.session(p, "mh6p");
	UtauthdTest.Term kept = new UtauthdTest.Term();
	ControlPortTest.session(kept, "mh9p");

	// Changes g6's data and adds g10 holding mh6n, which was in no group. Both mh6n and g6's
	// primary are disconnected with access denied, while mh9p of the unchanged g9 stays.
	admin(groups.replaceAll("layout=6", "layout=66")
	      + "group.g10=IEEE802.mh6n IEEE802.mh10p\nprimary.g10=IEEE802.mh10p\n");
	assertEquals("denied", n.read("discInf").get("access"));
	assertEquals("denied", p.read("discInf").get("access"));
	assertEquals("OK/gotTerminal result=1\n", gotTerminal("mh9p"));
	admin(groups);
    }

    @Test
    public void primaryTakesItsSecondariesAlong() throws Exception {
	UtauthdTest.Term p = new UtauthdTest.Term();
	String sid = ControlPortTest.session(p, "mh7p")[0];
	UtauthdTest.Term s = secondary(7, 7009);
	s.read("connInf");
	s.send("connRsp pn=40200 hw=corona");
	active(sid, "port0=40200");
	p.s.close();
	assertEquals("denied", s.read("discInf").get("access"));
	assertTrue(u.logged("DISCONNECT IEEE802.mh7s, pseudo.mh7p destroy"));
    }

    @Test
    public void noGroupFormsWithGroupManagementAndMultiheadOff()
	throws Exception {
	Configuration.enableGroupManager = false;
	Hashtable m = secondary(8, 7009).read("connInf");
	assertEquals("Example", m.get("module"));
	assertEquals("pseudo.mh8s", m.get("token"));

	// Both switches are off from here: the flag is still false and multihead is set false, so
	// mh8p's session shows no slots or group data.
	admin(groups.replaceAll("multihead=true", "multihead=false"));
	String sid = ControlPortTest.session(new UtauthdTest.Term(), "mh8p")[0];
	assertEquals("OK/active " + sid + " 127.0.0.1 40100",
		     active(sid, "40100"));
	admin(groups);
    }
}
