package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's Slot: one card slot of a card
 * terminal.
 */
public class Slot {
    final CardTerminal terminal;
    final int slotID;

    Slot(CardTerminal terminal, int slotID) {
	this.terminal = terminal;
	this.slotID = slotID;
    }
}
