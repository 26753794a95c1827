/*
 * Checked exception that Mutex.lock throws instead of waiting on a lock it could never get.
 */
package auth.utauthd;

public class DeadlockException extends Exception {
    public DeadlockException(String msg) {
	super(msg);
    }
}
