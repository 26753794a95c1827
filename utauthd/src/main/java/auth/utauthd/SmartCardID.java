package auth.utauthd;

import auth.sdk.Log;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Identifies the card inserted in a terminal.  A token whose type is
 * one of the terminal tokens needs no identification, nor does any
 * token while no smart card is configured.  Any other card is probed
 * with the command APDU of each configured card in turn
 * ("type:apdu", hex) until one answers with status 9000: its
 * response data is the card's id, the configured type its type.
 * Called with the terminal's lock held.
 */
public class SmartCardID {
    private Terminal terminal;
    private Vector scConfigData;
    private Vector terminalTokens;
    private String tag;		// tag of the probe sent last
    private Hashtable insert = null;	// the insert being identified
    private int card;		// index of the card probed
    private int ticks;		// keep-alive ticks since the probe
    private int probes = 0;

    public SmartCardID(Terminal terminal, Vector scConfigData,
		       Vector terminalTokens, String tag) {
	this.terminal = terminal;
	this.scConfigData = scConfigData;
	this.terminalTokens = terminalTokens;
	this.tag = tag;
    }

    /**
     * @return true when the token is identified
     */
    public boolean process(String command, Hashtable params)
	throws SmartCardIDException {
	if (command.equals("infoSmartCard")) {
	    // Each probe after the first has a fresh tag, so a late answer to an earlier probe is
	    // ignored here.
	    if (insert == null || !tag.equals(params.get("tag"))) {
		Log.debug("SmartCardID: no probe for " + params);
		return (false);
	    }
	    String rsp = (String) params.get("apdu");
	    // The last four hex digits are the status word; a bare "9000" with no data is not an
	    // answer.
	    if (rsp != null && rsp.length() > 4 && rsp.endsWith("9000")) {
		String cfg = (String) scConfigData.elementAt(card);
		// The caller gets the insert event's params with the card's type and id over them.
		params.putAll(insert);
		params.put("type", cfg.substring(0, cfg.indexOf(':')));
		params.put("id", rsp.substring(0, rsp.length() - 4));
		insert = null;
		return (true);
	    }
	    // Any other status moves on to the next card; after the last, identification fails.
	    if (!next()) {
		throw new SmartCardIDException("no configured card answers "
					       + tag + ": " + rsp);
	    }
	    return (false);
	}
	// Any other command drops a pending probe.
	insert = null;
	if (scConfigData == null || scConfigData.isEmpty()
	    || !"insert".equals(params.get("event"))
	    || (terminalTokens != null
		&& terminalTokens.contains(params.get("type")))) {
	    return (true);
	}
	insert = params;
	// -1 so next() probes card 0 first.
	card = -1;
	next();
	return (false);
    }

    /**
     * A keep-alive tick: a probe left unanswered for
     * Configuration.scTimeoutTicks ticks is given up.
     */
    public void tick() {
	// Ticks count only while a probe is pending.
	if (insert == null || ++ticks < Configuration.scTimeoutTicks) {
	    return;
	}
	if (!next()) {
	    Log.unexpectedError("Cannot obtain SmartCard ID: no answer to "
				+ tag);
	    // No card left to probe: the terminal is closed.
	    terminal.close();
	}
    }

    /**
     * Probe the next configured card.
     *
     * @return false when there is none
     */
    private boolean next() {
	if (++card >= scConfigData.size()) {
	    insert = null;
	    return (false);
	}
	// The first probe uses the constructor's tag; probes is never reset, so later inserts use
	// fresh tags too.
	if (probes++ > 0) {
	    tag = terminal.getUniqueTag();
	}
	String cfg = (String) scConfigData.elementAt(card);
	Hashtable req = new Hashtable(2);
	req.put("tag", tag);
	req.put("apdu", cfg.substring(cfg.indexOf(':') + 1));
	// Each probe gets the full timeout.
	ticks = 0;
	terminal.write("smartCardReq", req);
	return (true);
    }
}
