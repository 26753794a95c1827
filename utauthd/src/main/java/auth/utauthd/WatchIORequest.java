package auth.utauthd;

import java.net.Socket;

/**
 * What WatchIO watches: a socket (for input, the only event asked for),
 * who to tell and how long the socket may stay idle before the timeout
 * event (0x1000).
 */
public class WatchIORequest {
    Socket socket;
    WatchIOListener listener;
    boolean oneShot;		// disarmed after each event, armed again by add
    String name;
    int timeout = 0;		// ms; 0 for none
    /**
     * armed, deadline and watcher are read and written under this object's own lock.
     */
    boolean armed = false;
    long deadline = 0L;
    Thread watcher = null;

    /**
     * events is not kept: input is the only thing watched.
     */
    public WatchIORequest(Socket socket, short events, WatchIOListener listener,
			  boolean oneShot, String name) {
	this.socket = socket;
	this.listener = listener;
	this.oneShot = oneShot;
	this.name = name;
    }

    public void setTimeout(int ms) {
	timeout = ms;
    }
}
