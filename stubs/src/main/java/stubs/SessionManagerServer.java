package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stand-in for the session manager, a separate server of the product.
 * One line per request, ISO 8859-1:
 *   join SID			-> OK/join SID; the connection stays a member of
 *				   the session and gets "connect IP", "disconnect"
 *				   and "die" lines
 *   connect SID IP PORT [PARAMS]	-> OK/connect; members get "connect IP"
 *   disconnect SID IP		-> OK/disconnect; members get "disconnect"
 *				   when the session is at IP
 *   active SID			-> OK/active SID [IP PORT PARAMS] while the
 *				   session is set up, else ERR/active SID
 *   end SID			-> OK/end; members get "die", the session ends
 *
 * usage: SessionManagerServer [port]	(default 7007)
 */
public class SessionManagerServer implements Runnable {
    private static Hashtable sessions = new Hashtable(); // sid -> Session
    private Socket socket;

    static class Session {
	Vector members = new Vector();	// OutputStreams
	String where = null;		// "IP PORT PARAMS" while connected
    }

    private SessionManagerServer(Socket socket) {
	this.socket = socket;
    }

    public static void main(String[] args) throws IOException {
	ServerSocket server =
	    new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 7007);
	System.err.println("session manager stand-in on port "
			   + server.getLocalPort());
	while (true) {
	    new Thread(new SessionManagerServer(server.accept())).start();
	}
    }

    private static Session session(String sid) {
	Session s = (Session) sessions.get(sid);
	if (s == null) {
	    s = new Session();
	    sessions.put(sid, s);
	}
	return s;
    }

    private static void tell(Session s, String line) {
	for (int i = s.members.size() - 1; i >= 0; i--) {
	    try {
		write((OutputStream) s.members.elementAt(i), line);
	    } catch (IOException e) {
		s.members.removeElementAt(i);
	    }
	}
    }

    private static void write(OutputStream out, String line)
	throws IOException {
	out.write((line + "\n").getBytes("8859_1"));
	out.flush();
    }

    private static synchronized String answer(String line, OutputStream out) {
	StringTokenizer tok = new StringTokenizer(line);
	String command = tok.hasMoreTokens() ? tok.nextToken() : "";
	if (!tok.hasMoreTokens()) {
	    return "ERR/" + command + " no session id";
	}
	String sid = tok.nextToken();
	String rest = tok.hasMoreTokens() ? tok.nextToken("").trim() : "";
	System.err.println("session manager: " + line);
	if (command.equals("join")) {
	    session(sid).members.addElement(out);
	    return "OK/join " + sid;
	} else if (command.equals("connect")) {
	    Session s = session(sid);
	    s.where = rest;
	    tell(s, "connect " + new StringTokenizer(rest).nextToken());
	    return "OK/connect";
	} else if (command.equals("disconnect")) {
	    Session s = (Session) sessions.get(sid);
	    if (s != null && s.where != null && s.where.startsWith(rest + " ")) {
		s.where = null;
		tell(s, "disconnect");
	    }
	    return "OK/disconnect";
	} else if (command.equals("active")) {
	    Session s = (Session) sessions.get(sid);
	    if (s == null) {
		return "ERR/active " + sid;
	    }
	    return ("OK/active " + sid + " " + (s.where == null ? "" : s.where)).trim();
	} else if (command.equals("end")) {
	    Session s = (Session) sessions.remove(sid);
	    if (s != null) {
		tell(s, "die");
	    }
	    return "OK/end";
	}
	return "ERR/" + command + " unknown request";
    }

    public void run() {
	try {
	    BufferedReader in = new BufferedReader(
		new InputStreamReader(socket.getInputStream(), "8859_1"));
	    OutputStream out = socket.getOutputStream();
	    String line;
	    while ((line = in.readLine()) != null) {
		synchronized (SessionManagerServer.class) {
		    write(out, answer(line, out));
		}
	    }
	} catch (IOException e) {
	} finally {
	    try {
		socket.close();
	    } catch (IOException e) {
	    }
	}
    }
}
