/*
 * Starts the daemon from one settings file. It fills Configuration's public fields from that file
 * by reflection, then sets up logging, terminals, tickets and each listed module, and serves two
 * ports. The main port accepts PeekSockets, which WatchIO needs, and hands each one to a new
 * Terminal named T1, T2 and so on. The control port has a thread that accepts connections and
 * gives each its own thread. There, control reads one line and either answers a status or
 * gotTerminal query or passes a session callback to callback, which checks the sid and cookie
 * under the terminal's lock. A control callback leaves its socket open for a Controller to answer.
 */
package auth.utauthd;

import auth.admin.Admin;
import auth.protocol.AuthWriter;
import auth.protocol.Protocol;
import auth.sdk.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The authentication daemon: reads its settings, loads the
 * authentication modules and makes a Terminal of each connection.
 * Its control port answers one request per connection.
 *
 * usage: utauthd settings-file
 */
public class utauthd {
    public static boolean attachInProgress = false;

    public static void main(String[] args) {
	// Any argument count other than one exits with status 1 before anything is read.
	if (args.length != 1) {
	    Log.configError("usage: utauthd settings-file");
	    System.exit(1);
	}
	ServerSocket server = null;
	try {
	    File file = new File(args[0]);
	    Properties props = new Properties();
	    InputStream in = new FileInputStream(file);
	    props.load(in);
	    in.close();
	    // Relative *FileName settings are resolved against the settings file's own folder, not the
	    // working directory.
	    configure(props, file.getAbsoluteFile().getParentFile());
	    Log.debugEnabled = "true".equals(props.getProperty("debug"));
	    Admin.getAdmin();	// reads it, and again when it changes

	    Terminal.init();
	    // The tickets setting defaults to 1; a value that is not a number throws and ends start-up
	    // with status 1 through the catch below.
	    AuthRecord.initTickets(Integer.parseInt(
		props.getProperty("tickets", "1").trim()));
	    // Module names are separated by commas or spaces; each one gets its options from the
	    // setting <name>.options, or an empty string if that is absent.
	    StringTokenizer tok =
		new StringTokenizer(props.getProperty("modules", ""), ", ");
	    while (tok.hasMoreTokens()) {
		String name = tok.nextToken();
		AuthModule.load(name, props.getProperty(name + ".options", ""));
	    }

	    // accept is overridden so every accepted socket is a PeekSocket, whose pushback stream
	    // lets WatchIO peek at input without losing a byte.
	    server = new ServerSocket(Configuration.port) {
		public Socket accept() throws IOException {
		    Socket s = new WatchIO.PeekSocket();
		    implAccept(s);
		    return (s);
		}
	    };
	    final ServerSocket control =
		new ServerSocket(Configuration.controlPort);
	    // Each control connection gets a thread of its own, so one slow request does not hold up
	    // the next accept.
	    new Thread("control") {
		public void run() {
		    for (;;) {
			try {
			    final Socket s = control.accept();
			    new Thread("control request") {
				public void run() {
				    control(s);
				}
			    }.start();
			} catch (IOException e) {
			    // An accept failure is only logged and the loop goes on, so the control thread
			    // never ends.
			    Log.unexpectedError("utauthd: control: " + e);
			}
		    }
		}
	    }.start();
	} catch (Exception e) {
	    // Any failure during setup (settings, modules, either port) exits with status 1.
	    Log.configError("utauthd: " + e);
	    System.exit(1);
	}
	Log.notice("utauthd: listening on port " + Configuration.port);

	// Terminal numbers start at 1 and only grow; a failed accept or Terminal constructor is
	// logged, and the next connection still gets a fresh number.
	for (int n = 1; ; n++) {
	    try {
		new Terminal(server.accept(), "T" + n);
	    } catch (Exception e) {
		Log.unexpectedError("utauthd: " + e);
	    }
	}
    }

    /**
     * Set each Configuration field from the setting of the same name.
     * A list is comma or space separated; a relative file name is
     * taken from the settings file's folder.
     */
    static void configure(Properties props, File dir) throws Exception {
	// Only public fields are seen, and the null target passed to the setters works only for static
	// fields.
	Field[] fields = Configuration.class.getFields();
	for (int i = 0; i < fields.length; i++) {
	    Field f = fields[i];
	    String value = props.getProperty(f.getName());
	    // A field with no setting keeps its default value.
	    if (value == null) {
		continue;
	    }
	    value = value.trim();
	    Class type = f.getType();
	    if (type == Integer.TYPE) {
		f.setInt(null, Integer.parseInt(value));
	    } else if (type == Long.TYPE) {
		f.setLong(null, Long.parseLong(value));
	    } else if (type == Boolean.TYPE) {
		// Only the exact trimmed text "true" gives true, so "TRUE" or "yes" turn the flag off.
		f.setBoolean(null, value.equals("true"));
	    } else if (type == Vector.class) {
		Vector list = new Vector();
		// For example "a, b c" gives the list [a, b, c]; empty tokens between separators are
		// skipped.
		StringTokenizer tok = new StringTokenizer(value, ", ");
		while (tok.hasMoreTokens()) {
		    list.addElement(tok.nextToken());
		}
		f.set(null, list);
	    } else if (f.getName().endsWith("FileName")
		       && !new File(value).isAbsolute()) {
		// For example a relative value x.txt, with the settings file in folder d, becomes d/x.txt.
		f.set(null, new File(dir, value).getPath());
	    } else {
		// Any other field type gets the trimmed text as is, so such a field must be a String or
		// the set throws and start-up fails.
		f.set(null, value);
	    }
	}
    }

    /**
     * One control request: "status [criterion]", "gotTerminal id", or a
     * session's callback "terminate|redirect|control sid=.. cookie=.. ..."
     */
    static void control(Socket s) {
	try {
	    // ISO 8859-1 maps each byte to one char, so any byte sequence reads as a line.
	    BufferedReader in = new BufferedReader(
		new InputStreamReader(s.getInputStream(), "8859_1"));
	    OutputStream out = s.getOutputStream();
	    String line = in.readLine();
	    // A connection closed without sending a line is treated as an empty command, which
	    // callback answers with ERR/.
	    line = (line == null) ? "" : line.trim();
	    int sp = line.indexOf(' ');
	    String command = (sp < 0) ? line : line.substring(0, sp);
	    // For example "status tokenName=x" gives command status and arg tokenName=x; with no
	    // space, arg is null and is passed on as null.
	    String arg = (sp < 0) ? null : line.substring(sp + 1).trim();

	    if (command.equals("status")) {
		AuthRecord.status(out, arg);
	    } else if (command.equals("gotTerminal")) {
		Hashtable answer = new Hashtable();
		answer.put("result", String.valueOf(AuthRecord.gotTerminal(arg)));
		new AuthWriter(out).write("OK/gotTerminal", answer);
	    } else if (!callback(s, command, Protocol.parse(line))) {
		return;	// its Controller answers
	    }
	    // Closing the socket ends the reply; callers read until end of stream.
	    s.close();
	} catch (IOException e) {
	    Log.notice("utauthd: control: " + e);
	}
    }

    /**
     * A session's callback, made under its terminal's lock.
     *
     * @return false when a Controller now holds the caller's socket
     */
    static boolean callback(Socket s, String command, Hashtable params)
	throws IOException {
	AuthWriter w = new AuthWriter(s.getOutputStream());
	Hashtable error = new Hashtable();
	error.put("reason", "unknown request");
	// A line that Protocol.parse rejects (params null) or an unknown command gets ERR/<command>
	// with reason unknown request.
	if (params == null || !(command.equals("terminate")
				|| command.equals("redirect")
				|| command.equals("control"))) {
	    w.write("ERR/" + command, error);
	    return (true);
	}
	// From here on every refusal gives this same reason, whether the session is missing or the
	// cookie is wrong.
	error.put("reason", "unknown session or bad cookie");
	// sid, and later cookie, are removed so that they are not forwarded to the terminal with the
	// remaining keys.
	String sid = (String) params.remove("sid");
	AuthRecord ar = (sid == null) ? null
	    : AuthRecord.getBySid(new SessionId(sid));
	Terminal t = (ar == null) ? null : ar.getTerminal();
	if (t == null) {
	    w.write("ERR/" + command, error);
	    return (true);
	}
	// ar.getTerminal() was read before the lock, so it is read again under the lock; a record that
	// changed terminal in between is refused.
	t.lock();
	try {
	    if (t != ar.getTerminal()
		|| !ar.compareCookie((String) params.remove("cookie"))) {
		w.write("ERR/" + command, error);
	    } else if (command.equals("terminate")) {
		ar.terminate(0, false);
		w.write("OK/terminate", null);
	    } else if (command.equals("redirect")) {
		Hashtable dsmInfo = new Hashtable();
		// Only authipa and authport are passed on to redirect; all other keys are dropped.
		if (params.get("authipa") != null)
		    dsmInfo.put("authipa", params.get("authipa"));
		if (params.get("authport") != null)
		    dsmInfo.put("authport", params.get("authport"));
		w.write(ar.redirect(dsmInfo) ? "OK/redirect" : "ERR/redirect",
			null);
	    } else {
		// A fresh tag pairs the terminal's later answer with this Controller, which takes over the
		// socket and writes the reply.
		String tag = t.getUniqueTag();
		params.remove("_command");
		params.put("tag", tag);
		ar.setController(tag, new Controller(ar, tag, s));
		// Returning false keeps control from closing the socket the Controller now owns.
		if (ar.send("controlInf", params))
		    return (false);
		// If the send fails, the Controller is unregistered and the caller gets ERR/control from
		// here.
		ar.setController(tag, null);
		w.write("ERR/control", null);
	    }
	} catch (Exception e) {
	    // After an exception the caller gets no answer; callback still returns true, so control
	    // closes the socket.
	    Log.unexpectedError("utauthd: " + command + ": " + e);
	} finally {
	    // The lock is released on every path, including the early return of false.
	    t.unlock();
	}
	return (true);
    }
}
