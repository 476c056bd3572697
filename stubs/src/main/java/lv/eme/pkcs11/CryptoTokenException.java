/*
 * Stand-in for the PKCS#11 library's token error, written for this project from its callers:
 * a failure with the reason code the callers read and the label of the token concerned.
 */
package lv.eme.pkcs11;

public class CryptoTokenException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Any failure without a more specific code. */
    public static final int GENERAL = 1;
    /** No token or card available. */
    public static final int NO_TOKEN = 12;
    /** Wrong PIN or PUK. */
    public static final int PIN_INCORRECT = 53;
    /** The new PIN was refused (length). */
    public static final int PIN_LEN_RANGE = 54;
    /** PIN or PUK locked: no tries left. */
    public static final int PIN_LOCKED = 55;

    private final int reason;
    private final String tokenLabel;

    public CryptoTokenException(String message, int reason, String tokenLabel) {
        this(message, reason, tokenLabel, null);
    }

    public CryptoTokenException(String message, int reason, String tokenLabel, Throwable cause) {
        super(message, cause);
        this.reason = reason;
        this.tokenLabel = tokenLabel;
    }

    public int getReason() {
        return reason;
    }

    public String getTokenLabel() {
        return tokenLabel;
    }
}
