package opencard.core.util;

/**
 * Stand-in for the OpenCard Framework's hex conversions: bytes as
 * pairs of hex digits.
 */
public class HexString {
    private HexString() {}

    /** "3b0214" or "3B 02 14" -> {0x3b, 0x02, 0x14}; white space is skipped. */
    public static byte[] parseHexString(String hex) {
	StringBuffer digits = new StringBuffer();
	for (int i = 0; i < hex.length(); i++) {
	    if (!Character.isWhitespace(hex.charAt(i)))
		digits.append(hex.charAt(i));
	}
	if (digits.length() % 2 != 0)
	    throw new NumberFormatException("odd number of hex digits: " + hex);
	byte[] bytes = new byte[digits.length() / 2];
	for (int i = 0; i < bytes.length; i++) {
	    bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
	}
	return bytes;
    }

    /** {0x3b, 0x02, 0x14} -> "3B 02 14"; null gives "null". */
    public static String hexify(byte[] bytes) {
	if (bytes == null)
	    return "null";
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < bytes.length; i++) {
	    if (i > 0)
		sb.append(' ');
	    sb.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xf, 16)));
	    sb.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xf, 16)));
	}
	return sb.toString();
    }
}
