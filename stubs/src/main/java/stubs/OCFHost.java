package stubs;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalListener;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.util.HexString;

/**
 * Stand-in for the program that loads a card terminal driver, as the
 * OpenCard Framework does: it makes the registry and the driver's factory,
 * calls open() and createCardTerminals(registry, params), and prints each
 * card terminal added or removed and each card inserted or removed, with
 * the card's ID (its ATR) and its answer to one command APDU.
 *
 * usage: OCFHost FACTORYCLASS [PARAMS...]
 */
public class OCFHost implements CardTerminalListener {
    static final byte[] COMMAND = HexString.parseHexString("00CA00000412345678");

    public static void main(String[] args) throws Exception {
	CardTerminalRegistry registry = new CardTerminalRegistry();
	registry.addListener(new OCFHost());
	CardTerminalFactory factory =
	    (CardTerminalFactory) Class.forName(args[0]).newInstance();
	String[] params = new String[args.length - 1];
	System.arraycopy(args, 1, params, 0, params.length);
	factory.open();
	factory.createCardTerminals(registry, params);
	System.out.println("created card terminals with " + args[0]);
	while (true)
	    Thread.sleep(60000);
    }

    public void terminalAdded(CardTerminal terminal) {
	System.out.println("card terminal added: " + terminal.getName());
    }

    public void terminalRemoved(CardTerminal terminal) {
	System.out.println("card terminal removed: " + terminal.getName());
    }

    public void cardInserted(CardTerminal terminal, int slot) {
	try {
	    CardID id = terminal.getCardID(slot);
	    System.out.println("card inserted: " + terminal.getName() + " slot " + slot
			       + " ATR " + HexString.hexify(id.getATR())
			       + " command " + HexString.hexify(COMMAND) + " answer "
			       + HexString.hexify(terminal.sendAPDU(slot,
					new CommandAPDU(COMMAND)).getBytes()));
	} catch (CardTerminalException e) {
	    System.out.println("card inserted: " + terminal.getName() + " slot " + slot
			       + ": " + e.getMessage());
	}
    }

    public void cardRemoved(CardTerminal terminal, int slot) {
	System.out.println("card removed: " + terminal.getName() + " slot " + slot);
    }
}
