package auth.utauthd;

import auth.sdk.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.InterruptedIOException;
import java.net.Socket;

/**
 * Tells a listener when its socket has input or end of stream (0x1), and
 * when it has been idle for the request's timeout (0x1000).  Each request
 * has a watcher thread that waits for the socket's next byte and puts it
 * back, so the socket must be a PeekSocket (utauthd accepts them).
 */
public class WatchIO implements Runnable {
    private WatchIORequest req;

    /**
     * A socket whose input can be peeked at without losing bytes.
     */
    public static class PeekSocket extends Socket {
	private PushbackInputStream in = null;

	public synchronized InputStream getInputStream() throws IOException {
	    if (in == null) {
		in = new PushbackInputStream(super.getInputStream()) {
		    // a byte put back is read alone, so reading it never blocks
		    public int read(byte[] b, int off, int len)
			throws IOException {
			// A put-back byte is waiting. Without this cap, PushbackInputStream would copy that
			// byte and then also read the socket for the rest of len, which can block.
			if (pos < buf.length) {
			    len = Math.min(len, buf.length - pos);
			}
			return (super.read(b, off, len));
		    }
		};
	    }
	    return (in);
	}
    }

    private WatchIO(WatchIORequest req) {
	this.req = req;
    }

    /**
     * Each add restarts the idle timer from now. Only the first add for a request starts a watcher
     * thread. notifyAll wakes a watcher parked in wait below.
     */
    public static void add(WatchIORequest req) {
	if (req == null) {
	    return;
	}
	synchronized (req) {
	    req.armed = true;
	    req.deadline = System.currentTimeMillis() + req.timeout;
	    if (req.watcher == null) {
		req.watcher = new Thread(new WatchIO(req), "WatchIO-" + req.name);
		// Daemon, so an idle watcher never keeps the JVM from exiting.
		req.watcher.setDaemon(true);
		req.watcher.start();
	    }
	    req.notifyAll();
	}
    }

    /**
     * This only disarms the request. The watcher thread keeps polling until the socket closes, and
     * an event it has already read is dropped.
     */
    public static void remove(WatchIORequest req) {
	if (req == null) {
	    return;
	}
	synchronized (req) {
	    req.armed = false;
	}
    }

    public void run() {
	try {
	    // This cast throws unless the socket is a PeekSocket. The exception is logged below and
	    // the watcher ends.
	    PushbackInputStream in =
		(PushbackInputStream) req.socket.getInputStream();
	    while (!req.socket.isClosed()) {
		synchronized (req) {
		    while (!req.armed && !req.socket.isClosed()) {
			// The wait is bounded so a socket closed without a notify is still seen within about a
			// second.
			req.wait(1000);
		    }
		}
		if (req.socket.isClosed()) {
		    break;
		}
		short revents = 0;
		try {
		    long left = req.deadline - System.currentTimeMillis();
		    if (req.timeout > 0 && left <= 0) {
			revents = (short) 0x1000;
		    } else {
			// This read may block only until the deadline. For example, 300 ms left gives a 300 ms
			// socket timeout; a timeout of 0 blocks with no limit.
			req.socket.setSoTimeout(req.timeout > 0 ? (int) left : 0);
			int b = in.read();
			if (b != -1) {
			    // End of stream (-1) is also reported as input, so the listener's own read sees
			    // it.
			    in.unread(b);
			}
			revents = (short) 0x1;
		    }
		} catch (InterruptedIOException e) {
		    continue;	// no input yet: look at the deadline again
		} catch (IOException e) {
		    if (req.socket.isClosed()) {
			break;
		    }
		    revents = (short) 0x1; // the listener's read finds the error
		}
		synchronized (req) {
		    // This is checked again under the lock, because remove may have run while the read
		    // blocked.
		    if (!req.armed) {
			continue;
		    }
		    if (req.oneShot) {
			// Disarmed before the listener runs, so an add made from inside the listener re-arms
			// it.
			req.armed = false;
		    }
		}
		// Called outside the lock; the return value is ignored.
		req.listener.watchIOEvent(revents, req);
	    }
	} catch (Exception e) {
	    Log.unexpectedError("WatchIO " + req.name + ": " + e);
	}
	synchronized (req) {
	    // Clearing watcher lets a later add start a new thread.
	    req.watcher = null;
	}
    }
}
