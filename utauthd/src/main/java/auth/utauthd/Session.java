package auth.utauthd;

import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A token's session in a session manager.  The id is made from the
 * token and the session manager's place, so the same token at the same
 * place always has the same session.
 */
public class Session {
    public SessionId sessionId;
    private String host;
    private int port;

    /**
     * @param sessionManagerId "host:port" of the session manager
     */
    public Session(String tokenName, String sessionManagerId) {
	// Split at the last colon, so the host may itself contain colons.
	int i = sessionManagerId.lastIndexOf(':');
	host = sessionManagerId.substring(0, i);
	port = Integer.parseInt(sessionManagerId.substring(i + 1));
	// "token@host:port": the same token at the same place gives the same id.
	sessionId = new SessionId(tokenName + "@" + sessionManagerId);
    }

    public String getSid() {
	return (sessionId.toString());
    }

    /**
     * Connect the session to the terminal at ip, UDP port.
     */
    public boolean connect(String ip, String port, String params) {
	// params follows the port with no separator, so a non-empty params must start with its own.
	return (request(host, this.port,
			"connect " + sessionId + " " + ip + " " + port + params)
		!= null);
    }

    public void disconnect(String ip) {
	request(host, port, "disconnect " + sessionId + " " + ip);
    }

    /**
     * Send one request line to the session manager, or to a peer's
     * control port.
     *
     * @return its answer, or null when it fails or is not OK
     */
    static String request(String host, int port, String line) {
	try {
	    Socket s = new Socket(host, port);
	    try {
		OutputStream out = s.getOutputStream();
		// One line, ISO-8859-1; characters outside Latin-1 are not kept.
		out.write((line + "\n").getBytes("8859_1"));
		out.flush();
		BufferedReader in = new BufferedReader(
		    new InputStreamReader(s.getInputStream(), "8859_1"));
		// Only the first answer line is read; success is only an answer starting "OK/".
		String answer = in.readLine();
		Log.debug("Session: " + line + ": " + answer);
		if (answer != null && answer.startsWith("OK/")) {
		    return (answer);
		}
	    } finally {
		// Closed on every path, including a non-OK answer.
		s.close();
	    }
	} catch (Exception e) {
	    // A failure gives null, the same as a non-OK answer.
	    Log.unexpectedError("Session: " + line + ": " + e);
	}
	return (null);
    }
}
