/*
 * The callback WatchIO makes with the event bits and the request that fired.
 */
package auth.utauthd;

public interface WatchIOListener {
    boolean watchIOEvent(short revents, Object callbackParam);
}
