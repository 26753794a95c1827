/*
 * Declares what an access-control implementation must provide: its name and token set, default
 * session host and port, connecting and disconnecting, sending commands, key-value annotations,
 * token lookup, and service start and stop commands.
 */
package auth.sdk;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

public interface AccessControl {
    public static final String DEFAULT = "default";

    String getName();

    String getTokenSet();

    boolean addSecondary(String name, String dataFromProxy) throws Exception;

    int getDefaultSessionPort();

    String getDefaultSessionHost();

    boolean connect(String launchId, InetAddress fromAddress, String dataFromApp);

    boolean connect(String controlSessionId);

    boolean createClient();

    boolean isGroupManagerEnabled();

    /**
     * The raw Hashtable leaves argument key and value types unchecked at compile time.
     */
    boolean send(String command, Hashtable args);

    void annotate(String key, Object name);

    String getTerminalId();

    void disconnect(String clientId);

    LogicalToken getLogicalToken(String module);

    RawToken getRawToken(String name);

    String mapModuleToGlobalName(String module);

    String getPrimaryId();

    /**
     * Returns a raw Enumeration, so callers must cast each key before passing it to getAnnotation.
     */
    Enumeration getAnnotationKeys();

    Object getAnnotation(String key);

    void cleanUpOnRedirect();

    String getServiceStartCommand(String id);

    String getServiceStopCommand(String id);

    Integer getAuthPort();
}
