/*
 * Stand-in for the signing library's eDoc 2.0 exception, written for this project from its callers:
 * an unchecked error with a numeric reason (INVALID_FORMAT, WRITE_ERROR) read by the error report.
 */
package lv.eparaksts.edoc;

public class EDoc2Exception extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** The file is not a readable eDoc 2.0 / ASiC-E container, or a signature is malformed. */
    public static final int INVALID_FORMAT = 22;
    /** The container could not be written. */
    public static final int WRITE_ERROR = 12;
    /** The request cannot be done on this container or signature in its current state. */
    public static final int INVALID_STATE = 1;

    private final int reason;

    public EDoc2Exception(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public EDoc2Exception(String message, int reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
