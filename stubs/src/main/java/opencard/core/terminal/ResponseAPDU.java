package opencard.core.terminal;

/**
 * Stand-in for the OpenCard Framework's ResponseAPDU: a card's answer,
 * data then the two status bytes.
 */
public class ResponseAPDU {
    private byte[] bytes;

    public ResponseAPDU(byte[] bytes) {
	this.bytes = bytes;
    }

    public byte[] getBytes() {
	return bytes;
    }
}
