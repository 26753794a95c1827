/*
 * Thrown when no configured card answers a probe with status 9000.
 */
package auth.utauthd;

public class SmartCardIDException extends Exception {
    public SmartCardIDException(String msg) {
	super(msg);
    }
}
