/*
 * Stand-in for the PKI library's time-stamp error, written for this project from its callers:
 * a failed time-stamp request or token with the reason code the callers read.
 */
package lv.pasts.eme.tsp;

public class TSPException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static final int GENERAL = 31;
    /** The responder refused the client (HTTP 401/403). */
    public static final int REQUEST_FORBIDDEN = 32;
    /** The responder answered with a status other than granted; the message carries its text. */
    public static final int REQUEST_REJECTED = 33;

    private final int reason;

    public TSPException(String message, int reason) {
        this(message, reason, null);
    }

    public TSPException(String message, int reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
