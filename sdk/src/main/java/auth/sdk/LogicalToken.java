package auth.sdk;

/**
 * A logical token of the administration data.
 */
public class LogicalToken {
}
