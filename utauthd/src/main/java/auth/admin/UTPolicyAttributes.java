package auth.admin;

/**
 * The policy read from the administration data.
 */
public class UTPolicyAttributes {
    /**
     * The value is static, so each new instance replaces it for every caller of
     * isMultiheadEnabled.
     */
    private static boolean multiheadEnabled = false;

    public UTPolicyAttributes(boolean multihead) {
	multiheadEnabled = multihead;
    }

    public static boolean isMultiheadEnabled() {
	return multiheadEnabled;
    }
}
