/*
 * Drives SmartCardID through the running daemon, whose configured cards are probed with 80CA9F7F00
 * first and FFCA000000 second. probe reads the next smartCardReq and checks its APDU, and answer
 * replies with infoSmartCard under that probe's tag. The tests cover an insert passing when no
 * cards are configured, an id taken from the answer, cards probed in turn until the connection
 * closes, an unanswered probe given up after its ticks, and a remove during probing.
 */
package auth.utauthd;

import auth.utauthd.UtauthdTest.Term;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Drives utauthd as a terminal with a card does, with the shipped
 * card configuration.
 */
public class SmartCardIDTest {
    @BeforeClass
    public static void start() throws Exception {
	UtauthdTest.start();
    }

    static Hashtable probe(Term t, String apdu) throws Exception {
	Hashtable m = t.read("smartCardReq");
	assertEquals(apdu, m.get("apdu"));
	return m;
    }

    static void answer(Term t, Hashtable probe, String apdu)
	throws Exception {
	t.send("infoSmartCard tag=" + probe.get("tag") + " apdu=" + apdu
	       + " hw=corona");
    }

    @Test
    public void withoutCardConfigurationAnInsertPasses() throws Exception {
	Vector cards = Configuration.scConfigData;
	Configuration.scConfigData = new Vector();
	try {
	    Term t = new Term();
	    t.insert("card", "n1", "scn1", "");
	    assertEquals("card.n1", t.read("connInf").get("token"));
	} finally {
	    Configuration.scConfigData = cards;
	}
    }

    @Test
    public void cardIsIdentifiedByItsAnswer() throws Exception {
	Term t = new Term();
	t.insert("card", "0", "scid1", " tokenSeq=4");
	// 4790AB9000 ends in 9000, so the id is 4790AB and the type is the first configured card's,
	// giving javacard.4790AB; tokenSeq from the insert is kept.
	answer(t, probe(t, "80CA9F7F00"), "4790AB9000");
	Hashtable m = t.read("connInf");
	assertEquals("javacard.4790AB", m.get("token"));
	assertEquals("4", m.get("tokenSeq"));
	ByteArrayOutputStream status = new ByteArrayOutputStream();
	AuthRecord.status(status, "terminalCID=IEEE802.scid1");
	assertTrue(status.toString().contains("tokenName=javacard.4790AB\n"));
    }

    @Test
    public void failedCardsAreProbedInTurnThenTheConnectionCloses()
	throws Exception {
	Term t = new Term();
	t.insert("card", "0", "scfail1", "");
	Hashtable first = probe(t, "80CA9F7F00");
	answer(t, first, "6A82");
	Hashtable second = probe(t, "FFCA000000");
	// Each probe after the first gets a fresh tag, so the late 9000 answer under the first tag is
	// ignored.
	assertFalse(first.get("tag").equals(second.get("tag")));
	answer(t, first, "01029000");	// late: no longer asked
	answer(t, second, "6D00");
	// 6D00 from the last card leaves no card to try, and the terminal is closed.
	assertTrue(t.closed());
    }

    @Test
    public void unansweredProbeIsGivenUpAfterItsTicks() throws Exception {
	Term t = new Term();
	t.insert("card", "0", "sctick1", "");
	probe(t, "80CA9F7F00");
	t.send("keepAliveReq hw=corona");
	t.read("keepAliveCnf");
	t.send("keepAliveReq hw=corona");
	probe(t, "FFCA000000");
	t.read("keepAliveCnf");
	t.send("keepAliveReq hw=corona");
	t.read("keepAliveCnf");
	t.send("keepAliveReq hw=corona");
	assertTrue(t.closed());
    }

    @Test
    public void removeEndsTheIdentification() throws Exception {
	Term t = new Term();
	t.insert("card", "0", "scrm1", "");
	answer(t, probe(t, "80CA9F7F00"), "6A82");
	probe(t, "FFCA000000");
	t.send("infoReq event=remove type=card id=0 hw=corona sn=scrm1");
	t.insert("card", "0", "scrm1", "");
	answer(t, probe(t, "80CA9F7F00"), "119000");
	assertEquals("javacard.11", t.read("connInf").get("token"));
    }
}
