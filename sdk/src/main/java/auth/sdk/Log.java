package auth.sdk;

/**
 * Message log of utauthd and its modules: one line per message on
 * standard error, headed by its level.  Debug lines are written only
 * while debug is turned on.
 */
public class Log {
    /**
     * Public and static, so anyone can turn debug output on or off for the whole process.
     */
    public static boolean debugEnabled = false;

    private Log() {}

    private static void write(String level, String msg) {
	// One line per message, e.g. "notice: TerminalGroup: could not instantiate client".
	System.err.println(level + ": " + msg);
    }

    public static void debug(String msg) {
	if (debugEnabled)
	    write("debug", msg);
    }

    public static void notice(String msg) {
	write("notice", msg);
    }

    public static void unexpectedError(String msg) {
	write("error", msg);
    }

    public static void configError(String msg) {
	write("config error", msg);
    }
}
