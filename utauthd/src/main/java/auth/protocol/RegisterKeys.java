package auth.protocol;

/**
 * Names of the parameters a redirected terminal hands back on its insert.
 */
public class RegisterKeys {
    /**
     * AuthRecord.redirect writes these names into redirectProps as name=value pairs.
     */
    public static final String tokenSetKey = "tokenSet";
    public static final String authKey = "auth";
    public static final String usernameKey = "username";
    public static final String quickloginKey = "quicklogin";

    private RegisterKeys() {}
}
