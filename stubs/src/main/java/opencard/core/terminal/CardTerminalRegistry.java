package opencard.core.terminal;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the OpenCard Framework's CardTerminalRegistry: the card
 * terminals by name, and the listeners told of them and their cards.
 */
public class CardTerminalRegistry {
    private Hashtable terminals = new Hashtable();	// name -> CardTerminal
    private Vector listeners = new Vector();
    static final int ADDED = 0, REMOVED = 1, CARD_INSERTED = 2, CARD_REMOVED = 3;

    public void addListener(CardTerminalListener listener) {
	listeners.addElement(listener);
    }

    public void add(CardTerminal terminal) {
	terminals.put(terminal.getName(), terminal);
	terminal.registry = this;
	tell(ADDED, terminal, 0);
    }

    public void remove(String name) throws CardTerminalException {
	CardTerminal terminal = (CardTerminal) terminals.remove(name);
	if (terminal == null)
	    throw new CardTerminalException("no card terminal: [" + name + "]");
	terminal.registry = null;
	tell(REMOVED, terminal, 0);
    }

    void tell(int what, CardTerminal terminal, int slot) {
	Vector v = (Vector) listeners.clone();
	for (int i = 0; i < v.size(); i++) {
	    CardTerminalListener l = (CardTerminalListener) v.elementAt(i);
	    switch (what) {
	    case ADDED:
		l.terminalAdded(terminal);
		break;
	    case REMOVED:
		l.terminalRemoved(terminal);
		break;
	    case CARD_INSERTED:
		l.cardInserted(terminal, slot);
		break;
	    default:
		l.cardRemoved(terminal, slot);
	    }
	}
    }
}
