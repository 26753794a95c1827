package auth.utauthd;

import java.util.Vector;

/**
 * utauthd's settings.  utauthd sets each field from the settings file
 * entry of the same name.
 */
public class Configuration {
    /**
     * Keep-alive interval; SmartCardID counts a card probe's timeout in these ticks.
     */
    public static int timeout = 60000;		// ms of silence before keep-alive
    public static long noClaimSleepTime = 0L;	// ms before a refused connection closes
    /**
     * Each entry is split at its first colon: type before it, command APDU hex after it.
     */
    public static Vector scConfigData = new Vector();	// cards, "type:apdu"
    /**
     * A probe is given up on the tick that brings its count to this value; 0 or 1 gives up on the
     * first tick.
     */
    public static int scTimeoutTicks = 2;	// keep-alives a card probe waits
    public static Vector terminalTokens = new Vector();
    public static boolean allowLANConnections = false;
    public static boolean nonBlockRead = true;
    public static boolean acceptRedirectToken = false;
    public static boolean reportAllDesktopEvents = false;
    public static boolean forceSessionLocation = false;
    public static boolean termAddrIsSecret = false;
    public static boolean enableGroupManager = false;
    /**
     * Split at the last colon; the text before it is the host.
     */
    public static Vector peers = new Vector();	// utauthd, host:controlPort
    public static String sessionHost = "localhost";
    public static int sessionPort = 7007;
    public static int port = 7009;
    public static int controlPort = 7010;	// status, gotTerminal, callbacks
    public static String sessionTypesFileName = null;
    public static String namesFileName = null;
    public static String adminFileName = null;	// administration data

    private Configuration() {}
}
