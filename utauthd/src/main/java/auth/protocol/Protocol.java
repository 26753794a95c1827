package auth.protocol;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The terminal protocol's line format: a command, then space separated
 * key=value pairs.  In keys and values '%', '=', white space and ASCII control
 * characters are written as %XX (two hex digits).
 */
public class Protocol {
    private Protocol() {}

    /**
     * Parse one line.  The command goes under "_command", each pair
     * under its key; an empty line gives an empty table.
     *
     * @return the table, or null when the line does not parse
     */
    public static Hashtable parse(String line) {
	Hashtable result = new Hashtable();
	// Space, tab and carriage return separate tokens. A newline is not a separator.
	StringTokenizer tok = new StringTokenizer(line, " \t\r");
	if (!tok.hasMoreTokens()) {
	    return (result);
	}
	String command = unescape(tok.nextToken());
	// The check runs after unescaping, so a command holding an escaped %3d is refused as well.
	if (command == null || command.indexOf('=') != -1) {
	    return (null);
	}
	result.put("_command", command);
	while (tok.hasMoreTokens()) {
	    String pair = tok.nextToken();
	    int eq = pair.indexOf('=');
	    // eq < 1 also refuses a pair with an empty key, such as "=x". An empty value, such as
	    // "k=", is allowed.
	    if (eq < 1) {
		return (null);
	    }
	    String key = unescape(pair.substring(0, eq));
	    String value = unescape(pair.substring(eq + 1));
	    if (key == null || value == null) {
		return (null);
	    }
	    // A repeated key keeps its last value.
	    result.put(key, value);
	}
	return (result);
    }

    public static String escape(String s) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    // c <= ' ' covers space and every control character below it, and 0x7f is DEL. For
	    // example, "a b" becomes "a%20b", and '=' becomes "%3d" with lowercase hex.
	    if (c == '%' || c == '=' || c <= ' ' || c == 0x7f) {
		sb.append('%');
		sb.append(Character.forDigit((c >> 4) & 0xf, 16));
		sb.append(Character.forDigit(c & 0xf, 16));
	    } else {
		sb.append(c);
	    }
	}
	return (sb.toString());
    }

    /**
     * @return the plain text, or null for a broken %XX escape
     */
    public static String unescape(String s) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c == '%') {
		// Two characters must follow the '%'. A trailing "%4" gives i + 2 equal to the length and
		// is refused.
		if (i + 2 >= s.length()) {
		    return (null);
		}
		int hi = Character.digit(s.charAt(i + 1), 16);
		int lo = Character.digit(s.charAt(i + 2), 16);
		if (hi < 0 || lo < 0) {
		    return (null);
		}
		c = (char) (hi * 16 + lo);
		i += 2;
	    }
	    sb.append(c);
	}
	return (sb.toString());
    }
}
