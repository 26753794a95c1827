package opencard.core.terminal;

import java.util.Vector;

/**
 * Stand-in for the OpenCard Framework's CardTerminal, the base of a
 * driver's card terminals: its name, its slots, and card events passed
 * on to the registry's listeners.
 */
public abstract class CardTerminal {
    private String name;
    private Vector slots = new Vector();
    CardTerminalRegistry registry = null;	// set while registered

    /**
     * type and address are ignored in this stub; OCF's CardTerminal keeps them for getType and
     * getAddress.
     */
    protected CardTerminal(String name, String type, String address)
	throws CardTerminalException {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    protected void addSlots(int count) {
	for (int i = 0; i < count; i++)
	    slots.addElement(new Slot(this, slots.size()));
    }

    public Slot getSlot(int slot) {
	return (Slot) slots.elementAt(slot);
    }

    protected void cardInserted(int slot) {
	CardTerminalRegistry r = registry;
	if (r != null)
	    r.tell(CardTerminalRegistry.CARD_INSERTED, this, slot);
    }

    protected void cardRemoved(int slot) {
	CardTerminalRegistry r = registry;
	if (r != null)
	    r.tell(CardTerminalRegistry.CARD_REMOVED, this, slot);
    }

    public abstract CardID getCardID(int slot) throws CardTerminalException;

    /** Sends a command to the card in a slot, with the driver's default timeout. */
    public ResponseAPDU sendAPDU(int slot, CommandAPDU command)
	throws CardTerminalException {
	return internalSendAPDU(slot, command, -1);
    }

    protected abstract ResponseAPDU internalSendAPDU(int slot, CommandAPDU command,
						     int timeoutMillis)
	throws CardTerminalException;
}
