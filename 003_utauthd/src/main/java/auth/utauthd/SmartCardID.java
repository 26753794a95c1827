package auth.utauthd;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Identifies the card inserted in a terminal.  A token whose type is
 * one of the terminal tokens needs no identification, nor does any
 * token while no smart card is configured.
 */
public class SmartCardID {
    private Terminal terminal;
    private Vector scConfigData;
    private Vector terminalTokens;
    private String tag;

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
	if (scConfigData == null || scConfigData.isEmpty()
	    || "remove".equals(params.get("event"))
	    || (terminalTokens != null
		&& terminalTokens.contains(params.get("type")))) {
	    return (true);
	}
	throw new SmartCardIDException("no identification for "
				       + params.get("type"));
    }

    public void tick() {
    }
}
