package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's CommandAPDU: the bytes of a
 * command sent to a card.
 */
public class CommandAPDU {
    private byte[] buffer;

    public CommandAPDU(byte[] buffer) {
	this.buffer = buffer;
    }

    public byte[] getBuffer() {
	return buffer;
    }
}
