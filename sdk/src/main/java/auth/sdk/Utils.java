/*
 * Makes random 32-hex-digit cookies from one shared SecureRandom, and matches a proposed cookie
 * exactly; a null on either side never matches.
 */
package auth.sdk;

import java.security.SecureRandom;

public class Utils {
    private static SecureRandom random = new SecureRandom();

    private Utils() {}

    /**
     * A fresh random cookie, 32 hex digits.
     */
    public static String makeCookie() {
	byte[] b = new byte[16];
	random.nextBytes(b);
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < b.length; i++) {
	    // The high nibble comes first, then the low one. The & 0xf drops sign extension, so byte
	    // 0xff gives f then f.
	    sb.append(Integer.toHexString((b[i] >> 4) & 0xf));
	    sb.append(Integer.toHexString(b[i] & 0xf));
	}
	return sb.toString();
    }

    public static boolean cookieMatch(String proposal, String cookie) {
	if (proposal == null || cookie == null)
	    return false;
	return proposal.equals(cookie);
    }
}
