package auth.sdk;

/**
 * A raw token of the administration data.
 */
public class RawToken {
}
