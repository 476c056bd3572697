// Stand-in for the eparaksts PDF signing library, written for this project from its callers: the library's error, with a reason code the application maps to its messages.
package lv.eparaksts.pdf;

/**
 * Reason codes: 12 = the file could not be written, 21 = not a readable PDF, 22 = the PDF is
 * password protected, 23 = the PDF is encrypted (signing encrypted files is not supported).
 */
public class PdfException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    static final int FILE_WRITE = 12;
    static final int BAD_FORMAT = 21;
    static final int PASSWORD_PROTECTED = 22;
    static final int ENCRYPTED = 23;

    private final int reason;

    public PdfException(String message, int reason) {
        super(message);
        this.reason = reason;
    }

    public PdfException(String message, int reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
