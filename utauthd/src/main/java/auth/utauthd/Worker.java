package auth.utauthd;

import auth.sdk.Task;

/**
 * Runs a task's listener on a worker thread of its own.
 */
public class Worker implements Runnable {
    private Task task;

    private Worker(Task task) {
	this.task = task;
    }

    /**
     * Every call starts a new daemon thread, so running tasks do not hold the JVM open at exit.
     */
    public static void begin(Task task) {
	Thread t = new Thread(new Worker(task), "Worker");
	t.setDaemon(true);
	t.start();
    }

    public void run() {
	task.listener.taskEvent(task);
    }
}
