package auth.sdk;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Runs submitted entries one after another on the queue's own thread,
 * by calling each entry's listener with the entry.
 */
public class JobQueue implements Runnable {
    /**
     * Shared by submitters and the worker thread; every access is synchronized on the Vector
     * itself.
     */
    private Vector entries = new Vector();

    public JobQueue(String name) {
	Thread t = new Thread(this, name);
	// A daemon thread, so the queue never keeps the JVM alive.
	t.setDaemon(true);
	t.start();
    }

    /**
     * Queues a call.  A sync submit waits until the listener has marked
     * the entry done, and gives its result or throws its exception.
     */
    public Object submit(TaskListener listener, Object target, Method method,
			 Object[] args, boolean sync) throws Exception {
	JobQueueEntry entry = new JobQueueEntry(listener, target, method,
						args, sync);
	synchronized (entries) {
	    entries.addElement(entry);
	    entries.notifyAll();
	}
	if (!sync)
	    return null;
	synchronized (entry) {
	    // Only the listener sets done; run never does, so a sync submit returns only once the
	    // listener has marked the entry done.
	    while (!entry.done)
		entry.wait();
	}
	if (entry.exception != null)
	    throw entry.exception;
	return entry.result;
    }

    public void run() {
	while (true) {
	    JobQueueEntry entry;
	    synchronized (entries) {
		while (entries.isEmpty()) {
		    try {
			// Interrupts are ignored and the worker waits on.
			entries.wait();
		    } catch (InterruptedException e) {
		    }
		}
		entry = (JobQueueEntry) entries.elementAt(0);
		entries.removeElementAt(0);
	    }
	    try {
		entry.listener.taskEvent(entry);
	    } catch (RuntimeException e) {
		Log.unexpectedError("JobQueue: " + e);
	    }
	    synchronized (entry) {
		// Notified outside the entries lock, so submits are not held up while waiters wake.
		entry.notifyAll();
	    }
	}
    }
}
