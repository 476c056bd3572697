/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * the checked error of the container, with a numeric reason code.
 */
package lv.pasts.eme.edoc;

public class EDOCException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Reason codes the callers tell apart (ErrorReport). */
    static final int INVALID_DOCUMENT = 10;
    static final int SIGNING_KEY = 14;

    private final int reason;

    public EDOCException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    EDOCException(String message, int reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
