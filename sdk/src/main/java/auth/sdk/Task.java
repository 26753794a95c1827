package auth.sdk;

/**
 * A piece of work for a thread: the listener's taskEvent is called
 * with the task itself.
 */
public class Task {
    public TaskListener listener;
    public Object param;
    /**
     * JobQueue hands the same sync flag to its submit and to the entry.
     */
    public boolean sync;

    public Task(TaskListener listener, Object param, boolean sync) {
	this.listener = listener;
	this.param = param;
	this.sync = sync;
    }
}
