/*
 * Callback that JobQueue's thread calls with each queued entry.
 */
package auth.sdk;

public interface TaskListener {
    void taskEvent(Object task);
}
