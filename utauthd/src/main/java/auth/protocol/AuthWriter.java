package auth.protocol;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Writes terminal protocol messages, one line each, in ISO 8859-1.
 */
public class AuthWriter {
    private OutputStream out;

    public AuthWriter(OutputStream out) {
	this.out = out;
    }

    /**
     * @param params the message's pairs, or null for none
     * @return false when the stream fails
     */
    public synchronized boolean write(String command, Hashtable params) {
	// The command and every key and value are escaped, so none of them can add spaces, '=' or line
	// breaks. Pairs appear in Hashtable enumeration order.
	StringBuffer line = new StringBuffer(Protocol.escape(command));
	if (params != null) {
	    Enumeration e = params.keys();
	    while (e.hasMoreElements()) {
		Object key = e.nextElement();
		line.append(' ');
		line.append(Protocol.escape(key.toString()));
		line.append('=');
		line.append(Protocol.escape(params.get(key).toString()));
	    }
	}
	line.append('\n');
	try {
	    out.write(line.toString().getBytes("8859_1"));
	    out.flush();
	} catch (IOException e) {
	    // A failed write or flush is reported only as false; the exception is not passed on.
	    return (false);
	}
	return (true);
    }
}
