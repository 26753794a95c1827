/*
 * Exercises utauthd's control port against the live daemon that UtauthdTest.start brings up, with
 * UtauthdTest.Term objects connected as terminals. open sends one request line and leaves the
 * socket open, while control collects everything until the daemon closes the socket. session takes
 * a pseudo token through to a started session whose command copies its input into a file; that
 * file yields the session id and callback cookie that terminate, redirect and control need. The
 * tests cover status filtering, gotTerminal, the sid and cookie checks, the redirect fields and
 * the control round trip to the terminal and back.
 */
package auth.utauthd;

import auth.protocol.Protocol;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Drives utauthd's control port as a session's process and a peer do,
 * with terminals connected through the real Terminal.
 */
public class ControlPortTest {
    @BeforeClass
    public static void start() throws Exception {
	UtauthdTest.start();
    }

    static Socket open(String line) throws Exception {
	Socket s = new Socket("localhost", Configuration.controlPort);
	// A five-second read timeout turns a missing answer into a failure instead of a hang.
	s.setSoTimeout(5000);
	s.getOutputStream().write((line + "\n").getBytes("8859_1"));
	return s;
    }

    /** One request; all that the port writes until it closes. */
    static String control(String line) throws Exception {
	BufferedReader in = new BufferedReader(
	    new InputStreamReader(open(line).getInputStream(), "8859_1"));
	StringBuffer sb = new StringBuffer();
	for (String l; (l = in.readLine()) != null; )
	    sb.append(l).append('\n');
	return sb.toString();
    }

    /** A terminal with token pseudo.<id> and its session; sid, cookie. */
    static String[] session(UtauthdTest.Term t, String id) throws Exception {
	File params = new File(UtauthdTest.dir, id);
	// The session's input is copied into a file named after the id, so the test can read it back.
	UtauthdTest.sessionCommand("/bin/sh -c cat>" + params);
	t.insert("pseudo", id, id, "");
	t.read("connInf");
	t.send("connRsp pn=40100 hw=corona");
	// Waits up to 100 × 50 ms = 5 s for the cookie to show up in the file.
	for (int i = 0; i < 100 && !(params.exists()
		&& UtauthdTest.read(params).contains("COOKIE")); i++)
	    Thread.sleep(50);
	// A dummy command word "x" is prepended and newlines become spaces, so the file's lines parse
	// as one protocol line of key=value pairs.
	Hashtable p = Protocol.parse("x " + UtauthdTest.read(params).replace('\n', ' '));
	return new String[] {(String) p.get("CORONA_SESSION"),
			     (String) p.get("CALLBACK_COOKIE")};
    }

    @Test
    public void statusReportsTheSelectedTerminals() throws Exception {
	UtauthdTest.Term t = new UtauthdTest.Term();
	t.insert("pseudo", "st1", "st1", "");
	t.read("connInf");
	String all = control("status");
	assertTrue(all, all.startsWith("begin\n") && all.endsWith("end\n"));
	assertTrue(all.contains("terminalCID=IEEE802.st1\n"));
	String one = control("status terminalCID=IEEE802.st1");
	assertTrue(one, one.startsWith("begin\n") && one.endsWith("end\n"));
	assertEquals(one.indexOf("begin"), one.lastIndexOf("begin"));
	assertTrue(control("status tokenName=pseudo.st1")
		   .contains("terminalCID=IEEE802.st1\n"));
	// A criterion that matches nothing gives no output at all, not even begin and end.
	assertEquals("", control("status terminalCID=IEEE802.none"));

	// a terminal whose token waits for its refusal has no token name
	Vector modules = AuthModule.modules;
	// With no modules the token stays unclaimed; the keep-alive exchange that follows waits until
	// the terminal has handled the insert.
	AuthModule.modules = new Vector();
	Configuration.noClaimSleepTime = 2000L;
	UtauthdTest.Term u = new UtauthdTest.Term();
	u.insert("pseudo", "st2", "st2", "");
	u.send("keepAliveReq hw=corona");
	u.read("keepAliveCnf");
	// Modules and the wait time are restored before asserting, so later tests see the usual setup
	// even if the assertion fails.
	AuthModule.modules = modules;
	Configuration.noClaimSleepTime = 0L;
	assertEquals("", control("status tokenName=pseudo.none"));
    }

    @Test
    public void gotTerminalAnswersWhetherItIsHeldHere() throws Exception {
	UtauthdTest.Term t = new UtauthdTest.Term();
	t.insert("pseudo", "got1", "got1", "");
	t.read("connInf");
	assertEquals("OK/gotTerminal result=1\n",
		     control("gotTerminal IEEE802.got1"));
	assertEquals("OK/gotTerminal result=0\n",
		     control("gotTerminal IEEE802.none"));
    }

    @Test
    public void terminateNeedsTheCookieAndAnEndedSession() throws Exception {
	UtauthdTest.Term t = new UtauthdTest.Term();
	String[] s = session(t, "term1");
	String sid = " sid=" + s[0];
	// A wrong cookie and an unknown sid are both refused with ERR/.
	assertTrue(control("terminate" + sid + " cookie=bad").startsWith("ERR/"));
	assertTrue(control("terminate sid=x cookie=" + s[1]).startsWith("ERR/"));
	assertTrue(control("frob").startsWith("ERR/frob"));
	// While the session manager still holds the session, terminate is answered OK, yet no
	// termination appears in the log.
	assertEquals("OK/terminate\n", control("terminate" + sid + " cookie=" + s[1]));
	assertFalse(UtauthdTest.log.toString().contains("pseudo.term1 session terminated"));

	// Once the session manager reports the session as ended, terminate disconnects the terminal
	// with access denied.
	UtauthdTest.sessionManager("end " + s[0]);
	assertEquals("OK/terminate\n", control("terminate" + sid + " cookie=" + s[1]));
	assertEquals("denied", t.read("discInf").get("access"));
	assertTrue(UtauthdTest.log.toString().contains(
	    "DISCONNECT IEEE802.term1, pseudo.term1 session terminated"));
    }

    @Test
    public void redirectSendsTheTerminalElsewhere() throws Exception {
	UtauthdTest.Term t = new UtauthdTest.Term();
	String[] s = session(t, "redir1");
	// Only authipa and authport come from the request; the other redirectInf fields come from the
	// terminal's record.
	assertEquals("OK/redirect\n", control("redirect sid=" + s[0] + " cookie="
		     + s[1] + " authipa=127.0.0.2 authport=7019"));
	Hashtable m = t.read("redirectInf");
	assertEquals("127.0.0.2", m.get("authipa"));
	assertEquals("7019", m.get("authport"));
	assertEquals("pseudo.redir1", m.get("authtoken"));
	assertEquals("pseudo", m.get("realType"));
	assertEquals("redir1", m.get("realId"));
	assertEquals("tokenSet=pseudo.redir1", m.get("redirectProps"));
	assertEquals("0", m.get("tokenSeq"));
    }

    @Test
    public void controlPassesTheTerminalsAnswerBack() throws Exception {
	UtauthdTest.Term t = new UtauthdTest.Term();
	String[] s = session(t, "ctl1");
	String request = "control sid=" + s[0] + " cookie=" + s[1];
	// The caller's socket stays open while the daemon forwards led=on to the terminal as
	// controlInf with a fresh tag.
	Socket caller = open(request + " led=on");
	Hashtable m = t.read("controlInf");
	assertEquals("on", m.get("led"));
	// The terminal's answer carries that tag back; its fields reach the caller as OK/control, and
	// then the daemon closes the socket, so readLine gives null.
	t.send("controlRsp tag=" + m.get("tag") + " led=done hw=corona");
	BufferedReader in = new BufferedReader(
	    new InputStreamReader(caller.getInputStream()));
	Hashtable a = Protocol.parse(in.readLine());
	assertEquals("OK/control", a.get("_command"));
	assertEquals("done", a.get("led"));
	assertNull(in.readLine());

	caller = open(request);
	t.read("controlInf");
	// Closing the terminal while a control request is pending gives the caller ERR/control with
	// reason "terminal gone", where %20 is the encoded space.
	t.s.close();
	assertEquals("ERR/control reason=terminal%20gone", new BufferedReader(
	    new InputStreamReader(caller.getInputStream())).readLine());
    }
}
