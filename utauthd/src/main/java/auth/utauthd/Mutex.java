package auth.utauthd;

import java.util.Hashtable;

/**
 * A lock held by one thread at a time.  lock() refuses with
 * DeadlockException where the wait could never end: the caller holds
 * the mutex already, or its holder waits, directly or through other
 * mutexes, for one the caller holds.
 */
public class Mutex {
    private static Hashtable waiting = new Hashtable(); // thread -> mutex
    private Thread owner = null;

    public void lock() throws DeadlockException {
	Thread me = Thread.currentThread();
	synchronized (Mutex.class) {
	    while (owner != null) {
		// Follow owner to the mutex it waits for, and on; meeting the caller means the chain
		// closes on it.
		for (Mutex m = this; m != null; m = (Mutex) waiting.get(m.owner)) {
		    if (m.owner == me) {
			throw new DeadlockException("Mutex.lock: deadlock in "
						    + me.getName());
		    }
		    // A free mutex ends the chain; no cycle through it.
		    if (m.owner == null) {
			break;
		    }
		}
		// Recorded only while waiting, so other threads' chain walks see this wait.
		waiting.put(me, this);
		try {
		    // All mutexes share this monitor; each wake rechecks owner and the chain, and
		    // interrupts do not end the wait.
		    Mutex.class.wait();
		} catch (InterruptedException e) {
		} finally {
		    waiting.remove(me);
		}
	    }
	    owner = me;
	}
    }

    public void unlock() {
	synchronized (Mutex.class) {
	    // Unlock by a thread that does not hold the mutex does nothing.
	    if (owner == Thread.currentThread()) {
		owner = null;
		Mutex.class.notifyAll();
	    }
	}
    }

    /**
     * @return true when the calling thread holds the mutex
     */
    public boolean assert_() {
	synchronized (Mutex.class) {
	    return (owner == Thread.currentThread());
	}
    }
}
