package auth.sdk;

import java.lang.reflect.Method;

/**
 * A method call queued on a JobQueue; param is the call's target.
 */
public class JobQueueEntry extends Task {
    public Method method;
    public Object[] args;
    public Object result = null;
    public Exception exception = null;
    /**
     * Set by the listener; a sync submit waits on this flag, not on the notify alone.
     */
    public boolean done = false;

    public JobQueueEntry(TaskListener listener, Object target, Method method,
			 Object[] args, boolean sync) {
	super(listener, target, sync);
	this.method = method;
	this.args = args;
    }
}
