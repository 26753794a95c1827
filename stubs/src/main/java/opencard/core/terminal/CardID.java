package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's CardID: the card in a slot,
 * known by its answer to reset (ATR).
 */
public class CardID {
    private Slot slot;
    private byte[] atr;

    public CardID(Slot slot, byte[] atr) {
	this.slot = slot;
	this.atr = atr;
    }

    public byte[] getATR() {
	return atr;
    }
}
