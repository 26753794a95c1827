package auth.utauthd;

import auth.protocol.AuthWriter;
import auth.sdk.Log;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

/**
 * A control request sent to a terminal, waiting for its answer.  The
 * caller of the control port gets the terminal's controlRsp, or word
 * that the terminal is gone.
 */
public class Controller {
    private AuthRecord ar;
    private String tag;
    private Socket caller;

    public Controller(AuthRecord ar, String tag, Socket caller) {
	this.ar = ar;
	this.tag = tag;
	this.caller = caller;
    }

    /*
     * Required locks:
     * + lock(mutex) of the terminal
     */
    public void response(Hashtable rsp) {
	// Cloned so removing _command leaves the terminal's own table unchanged.
	Hashtable answer = (Hashtable) rsp.clone();
	answer.remove("_command");
	answer("OK/control", answer);
	try {
	    // The caller has its answer and is closed before the terminal drops this controller; a
	    // failure here is only logged.
	    ar.setController(tag, null);
	} catch (Exception e) {
	    Log.unexpectedError("Controller: " + e);
	}
    }

    public void destroy() {
	Hashtable answer = new Hashtable();
	answer.put("reason", "terminal gone");
	answer("ERR/control", answer);
    }

    /**
     * One answer per caller: the socket is closed after the write.
     */
    private void answer(String command, Hashtable params) {
	try {
	    new AuthWriter(caller.getOutputStream()).write(command, params);
	    caller.close();
	} catch (IOException e) {
	    Log.notice("Controller: " + tag + ": " + e);
	}
    }
}
