package auth.module.TerminalGroup;

import auth.sdk.AccessControl;
import auth.sdk.AuthenticationClient;

import java.util.Hashtable;

/**
 * The client TerminalGroup makes for a secondary terminal of a group.
 * It connects the secondary while its primary is connected here; once
 * redirected to the primary's server, or orphaned, it sends nothing more.
 */
public class TerminalGroupClient implements AuthenticationClient {
    private AccessControl access;
    private TerminalGroup module;
    private String id;
    private String primary;
    private boolean done = false;	// redirected or orphaned

    public TerminalGroupClient(AccessControl access, TerminalGroup module,
			       String id, String primary) {
	this.access = access;
	this.module = module;
	this.id = id;
	this.primary = primary;
    }

    public void isRedir() {
	done = true;
    }

    public void isOrphan() {
	done = true;
    }

    public void close() {
	// After close, getSessionManagerId throws NullPointerException, and so does connReq unless the
	// client is already done.
	access = null;
    }

    public String getModuleName() {
	return module.getName();
    }

    public String getLocalName() {
	return id;
    }

    public String getGlobalName() {
	return id;
    }

    /**
     * Once redirected or orphaned, a connection request reports success without connecting
     * anything.
     */
    public boolean connReq(Hashtable params) {
	if (done)
	    return true;
	return access.connect(primary);
    }

    public boolean message(String command, Hashtable params) {
	// Always true, so by the interface's rule this client never gives up the terminal's record
	// through a message.
	return true;
    }

    public String getSessionManagerId() {
	return access.getDefaultSessionHost() + ":"
	    + access.getDefaultSessionPort();
    }

    public String getServiceInitCommand() {
	return null;
    }
}
