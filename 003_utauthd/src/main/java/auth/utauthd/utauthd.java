package auth.utauthd;

import auth.sdk.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The authentication daemon: reads its settings, loads the
 * authentication modules and makes a Terminal of each connection.
 *
 * usage: utauthd settings-file
 */
public class utauthd {
    public static boolean attachInProgress = false;

    public static void main(String[] args) {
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
	    configure(props, file.getAbsoluteFile().getParentFile());
	    Log.debugEnabled = "true".equals(props.getProperty("debug"));

	    Terminal.init();
	    AuthRecord.initTickets(Integer.parseInt(
		props.getProperty("tickets", "1").trim()));
	    StringTokenizer tok =
		new StringTokenizer(props.getProperty("modules", ""), ", ");
	    while (tok.hasMoreTokens()) {
		String name = tok.nextToken();
		AuthModule.load(name, props.getProperty(name + ".options", ""));
	    }

	    server = new ServerSocket(Configuration.port) {
		public Socket accept() throws IOException {
		    Socket s = new WatchIO.PeekSocket();
		    implAccept(s);
		    return (s);
		}
	    };
	} catch (Exception e) {
	    Log.configError("utauthd: " + e);
	    System.exit(1);
	}
	Log.notice("utauthd: listening on port " + Configuration.port);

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
	Field[] fields = Configuration.class.getFields();
	for (int i = 0; i < fields.length; i++) {
	    Field f = fields[i];
	    String value = props.getProperty(f.getName());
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
		f.setBoolean(null, value.equals("true"));
	    } else if (type == Vector.class) {
		Vector list = new Vector();
		StringTokenizer tok = new StringTokenizer(value, ", ");
		while (tok.hasMoreTokens()) {
		    list.addElement(tok.nextToken());
		}
		f.set(null, list);
	    } else if (f.getName().endsWith("FileName")
		       && !new File(value).isAbsolute()) {
		f.set(null, new File(dir, value).getPath());
	    } else {
		f.set(null, value);
	    }
	}
    }
}
