/*
 * Stand-in for the PKI library's certificate validation error, written for this project from its callers:
 * a failed certificate check with the reason code the callers read.
 */
package lv.pasts.eme.cert;

public class CertValidatorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static final int GENERAL = 1;
    /** No path to a trusted CA, or a bad signature on the path. */
    public static final int PATH_INVALID = 10;
    public static final int REVOKED = 11;
    public static final int EXPIRED = 14;
    public static final int NOT_YET_VALID = 15;
    /** The OCSP request could not be made or sent. */
    public static final int OCSP_REQUEST = 21;
    /** The OCSP responder answered with an error or a malformed response. */
    public static final int OCSP_RESPONSE = 22;
    /** The OCSP response signature or responder is not valid. */
    public static final int OCSP_SIGNATURE = 23;
    /** The OCSP responder does not know the certificate. */
    public static final int OCSP_UNKNOWN = 24;
    /** No CRL could be read for the certificate. */
    public static final int CRL_UNAVAILABLE = 30;

    private final int reason;

    public CertValidatorException(String message, int reason) {
        this(message, reason, null);
    }

    public CertValidatorException(String message, int reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
