/*
 * Turns a Throwable into a user-facing error description and can post it to an error service.
 * create sets the message. classify then walks the cause chain for known exception types and maps
 * their reason or error codes to a ReasonCode. fill uses that code to choose a four-digit code
 * string, a localized detail, optional advice and suggestion, and whether to notify the user. When
 * no reason matches, the zipped application log is appended to the technical details. send
 * serializes the finished report with ErrorReportXmlBuilder and posts it over HTTP.
 */
package lv.synerix.signanywhere;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lv.eme.pkcs11.CryptoTokenException;
import lv.eparaksts.edoc.EDoc2Exception;
import lv.eparaksts.pdf.PdfException;
import lv.synerix.signable.SignableDocException;
import lv.synerix.signanywhere.flow.TxApiException;
import lv.synerix.signanywhere.security.PinLabels;
import lv.synerix.signanywhere.util.FileUtils;
import lv.synerix.signanywhere.util.TextUtils;
import lv.pasts.eme.cert.CertValidatorException;
import lv.pasts.eme.edoc.EDOCException;
import lv.pasts.eme.tsp.TSPException;
import lv.pasts.eme.util.DigestGenerator;
import lv.pasts.eme.util.HttpClient;
import lv.pasts.eme.util.StringUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ErrorReport {

	/**
	 * fill gives each matched constant the code string in its name; for example,
	 * R_0017_PDF_BAD_FORMAT yields "0017".
	 */
	public enum ReasonCode {

		R_0000_DEFAULT,

		R_0001_CARD_ERROR,

		R_0003_CARD_PIN_LOCKED,

		R_0005_CARD_NOT_AVAILABLE,

		R_0006_CERT_REVOKED,

		R_0007_CERT_OCSP_REQUEST,

		R_0008_CERT_OCSP_RESPONSE,

		R_0009_TSP_REQUEST_FORBIDDEN,

		R_0010_TSP_GENERAL,

		R_0011_TSP_REQUEST_REJECTED,

		R_0012_EDOC_INVALID,

		R_0016_CERT_GENERAL,

		R_0017_PDF_BAD_FORMAT,

		R_0018_FILE_WRITE_ACCESS,

		R_0019_FILE_OPEN_NOT_SUPPORTED,

		R_0020_CARD_SESSION_HANDLE_INVALID,

		R_0021_SIGN_INIT_KEY,

		R_0022_PDF_ENCRYPTION,

		R_0023_PDF_VISIBLE_SIGNATURE_OUT_OF_SPACE,

		R_0024_MAIL_SEND_NOT_SUPPORTED,

		R_0025_TSP_REQUEST_UNRECOGNIZED,

		R_0030_TX_API

	}

	private static final Logger log = LogManager.getLogger(ErrorReport.class);

    private String message;

    private String code;

    private String detail;
    
    private String advice;
    
    private String suggestion;

    private String technicalDetails;

    /**
     * False unless a fill branch sets it, which happens only for some reasons, such as
     * R_0003_CARD_PIN_LOCKED or R_0006_CERT_REVOKED.
     */
    private boolean notifyUser;

    /**
     * Stays null when no error was given or classify found no match.
     */
    private ReasonCode reason;

    private ErrorReport() {
    }

    /**
     * A null message falls back to the localized "error" string. With a null error only the
     * message is set, so code, detail and technical details stay null and getSummary returns an
     * empty string.
     */
    public static ErrorReport create(String message, Throwable error) {
        ErrorReport err = new ErrorReport();
        err.message = (message != null) ? message : LocalizedStrings.getString("error");
        if (error != null) {
            err.fill(error, classify(error));
        }
        return err;
    }

    /**
     * Creates error report for {@code errorToReport} and returns its detail
     * text as user facing error message string.
     */
    public static String messageOf(Throwable errorToReport) {
        // For example, an exception with no message and no recognized cause leaves detail null, so
        // this returns "".
        var errReport = ErrorReport.create(null, errorToReport);
        return (errReport.getDetail() != null) ? errReport.getDetail() : "";
    }

    /**
     * Fill error report from error context.
     */
    private void fill(Throwable error, ReasonCode reasonCode) {
        // These defaults hold when the reason is null: code "0000", the exception's own message as
        // detail, and its message with stack trace as technical details.
        code = "0000";
        detail = error.getMessage();
        technicalDetails = TextUtils.getMessageWithTrace(error, true);
        if (reasonCode != null) {
            reason = reasonCode;
            if (reasonCode == ReasonCode.R_0001_CARD_ERROR) {
                code = "0001"; //pkcs#11
                detail = LocalizedStrings.getString("ErrorReport.6");
            } else if (reasonCode == ReasonCode.R_0003_CARD_PIN_LOCKED) {
                // classify returns this reason only after finding a CryptoTokenException in the
                // chain, and findCause returns the same first match here, so the token label comes
                // from that exception.
                var e = (CryptoTokenException) findCause(error, CryptoTokenException.class);
                var pin = PinLabels.pinLabelFor(e != null ? e.getTokenLabel() : null);
                code = "0003"; //pkcs#11
                // The PIN label is substituted into both the localized detail and advice patterns
                // through MessageFormat.
                detail = MessageFormat.format(LocalizedStrings.getString("ErrorReport.3"), pin);
                advice = MessageFormat.format(LocalizedStrings.getString("ErrorReport.4"), pin);
                suggestion = LocalizedStrings.getString("ErrorReport.5");
                notifyUser = true;
            } else if (reasonCode == ReasonCode.R_0005_CARD_NOT_AVAILABLE) {
                code = "0005"; //pkcs#11
                detail = LocalizedStrings.getString("ErrorReport.2");
                notifyUser = true;
            } else if (reasonCode == ReasonCode.R_0006_CERT_REVOKED) {
                code = "0006"; //eme
                detail = LocalizedStrings.getString("ErrorReport.7");
                notifyUser = true;
            } else if (reasonCode == ReasonCode.R_0007_CERT_OCSP_REQUEST) {
                code = "0007"; //eme
                detail = LocalizedStrings.getString("ErrorReport.8");
            } else if (reasonCode == ReasonCode.R_0008_CERT_OCSP_RESPONSE) {
                code = "0008"; //eme
                detail = LocalizedStrings.getString("ErrorReport.9");
            } else if (reasonCode == ReasonCode.R_0009_TSP_REQUEST_FORBIDDEN) {
                code = "0009"; //eme
                detail = LocalizedStrings.getString("ErrorReport.10");
                notifyUser = true;
            } else if (reasonCode == ReasonCode.R_0010_TSP_GENERAL) {
                code = "0010"; //eme
                detail = LocalizedStrings.getString("ErrorReport.12");
            } else if (reasonCode == ReasonCode.R_0011_TSP_REQUEST_REJECTED) {
                code = "0011"; //eme
                detail = LocalizedStrings.getString("ErrorReport.11");
                advice = LocalizedStrings.getString("ErrorReport.16");
                suggestion = LocalizedStrings.getString("ErrorReport.17");
            } else if (reasonCode == ReasonCode.R_0012_EDOC_INVALID) {
                code = "0012";
                detail = LocalizedStrings.getString("ErrorReport.13");
                notifyUser = true;
            } else if (reasonCode == ReasonCode.R_0016_CERT_GENERAL) {
                code = "0016"; //eme
                detail = LocalizedStrings.getString("ErrorReport.0");
            } else if (reasonCode == ReasonCode.R_0017_PDF_BAD_FORMAT) {
                code = "0017"; //pdf
                detail = LocalizedStrings.getString("ErrorReport.1");
                notifyUser = true;
            } else if (reasonCode == ReasonCode.R_0018_FILE_WRITE_ACCESS) {
                code = "0018";
                detail = LocalizedStrings.getString("ErrorReport.14");
                notifyUser = true;
            } else if (reasonCode == ReasonCode.R_0019_FILE_OPEN_NOT_SUPPORTED) {
                code = "0019"; //app
                detail = LocalizedStrings.getString("ErrorReport.15");
                notifyUser = true;
            } else if (reasonCode == ReasonCode.R_0020_CARD_SESSION_HANDLE_INVALID) {
                code = "0020"; //pkcs#11
                detail = LocalizedStrings.getString("ErrorReport.18");
            } else if (reasonCode == ReasonCode.R_0021_SIGN_INIT_KEY) {
                code = "0021";
                detail = LocalizedStrings.getString("ErrorReport.19");
            } else if (reasonCode == ReasonCode.R_0022_PDF_ENCRYPTION) {
                code = "0022"; //pdf
                detail = LocalizedStrings.getString("ErrorReport.20");
                notifyUser = true;
            } else if (reasonCode == ReasonCode.R_0023_PDF_VISIBLE_SIGNATURE_OUT_OF_SPACE) {
                code = "0023";
                detail = LocalizedStrings.getString("ErrorReport.21");
                // This reason and R_0024 drop the stack trace, so the report carries no technical
                // details.
                technicalDetails = null;
                notifyUser = true;
            } else if (reasonCode == ReasonCode.R_0024_MAIL_SEND_NOT_SUPPORTED) {
                code = "0024"; //app
                detail = LocalizedStrings.getString("ErrorReport.22");
                technicalDetails = null;
                notifyUser = true;
            } else if (reasonCode == ReasonCode.R_0025_TSP_REQUEST_UNRECOGNIZED) {
                code = "0025"; //eme
                detail = LocalizedStrings.getString("ErrorReport.23");
            } else if (reasonCode == ReasonCode.R_0030_TX_API) {
                code = "0030"; //tx
                detail = LocalizedStrings.getString("ErrorReport.24");
            }
        } else {
            // Only unclassified errors carry the log. The zip is attached as MIME Base64 on a new
            // line when it is non-empty and under 16384 bytes, so a 20000-byte archive is left out
            // entirely.
            byte[] zipFiles = FileUtils.zipLog();
            if (zipFiles != null && zipFiles.length != 0 && zipFiles.length < 16384L) {
                technicalDetails += "\r\n" + Base64.getMimeEncoder().encodeToString(zipFiles);
            }
        }
    }

    public String getTitle() {
        return LocalizedStrings.getString("error");
    }

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Joins code and detail with " : ", giving for example "0018 : " followed by the detail text.
     * An empty or null detail gives the code alone, and a null code gives the detail alone.
     */
    public String getSummary() {
        String s = code != null ? code : "";
        if (detail != null && detail.length() != 0) {
            s += ((s.length() != 0) ? " : " : "") + detail;
        }
        return s;
    }

    public String getAdvice() {
        return advice;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public String getTechnicalDetails() {
        return technicalDetails;
    }

    public boolean isNotifyUser() {
        return notifyUser;
    }

    public ReasonCode getReason() {
        return reason;
    }

    /**
     * The auth-token header is the uppercase hex SHA-1 of the exact XML bytes sent. Any failure,
     * including building the XML or reading the URL preference, is caught and logged, so this
     * never throws.
     */
    public void send() {
        try {
            byte[] bytes = ErrorReportXmlBuilder.buildXml(this);
            log.debug("sendReport: size: " + bytes.length);
            Map<String, String> headers = new HashMap<>();
            headers.put("auth-token",
                StringUtilities.hex(DigestGenerator.digestSHA1(bytes)).toUpperCase()
            );
            String url = AppPreferences.getErrorServiceUrl();
            log.debug("sendReport: " + url);
            new HttpClient(url).sendRequest(new ByteArrayInputStream(bytes), "text/xml", null, headers);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Checks exception types in a fixed order, each over the whole cause chain, so that order
     * decides the result and nesting does not: a TSPException wrapping a CryptoTokenException is
     * classified as a card error. The token, certificate and timestamp checks return as soon as
     * their type is found; the later checks return only for the codes listed.
     */
    private static ReasonCode classify(Throwable error) {
        // Token reason 12 maps to R_0005, 55 to R_0003, 43 to R_0020, and any other value to
        // R_0001.
        var token = (CryptoTokenException) findCause(error, CryptoTokenException.class);
        if (token != null) {
            int reason = token.getReason();
            return (reason == 12)
                    ? ReasonCode.R_0005_CARD_NOT_AVAILABLE
                    : (reason == 55)
                    ? ReasonCode.R_0003_CARD_PIN_LOCKED
                    : (reason == 43)
                    ? ReasonCode.R_0020_CARD_SESSION_HANDLE_INVALID
                    : ReasonCode.R_0001_CARD_ERROR;
        }

        var cert = (CertValidatorException) findCause(error, CertValidatorException.class);
        if (cert != null) {
            int reason = cert.getReason();
            // Certificate reason 11 maps to R_0006, 21 to R_0007, 22 through 26 to R_0008, and
            // anything else to R_0016.
            return (reason == 11)
                    ? ReasonCode.R_0006_CERT_REVOKED
                    : (reason == 21)
                    ? ReasonCode.R_0007_CERT_OCSP_REQUEST
                    : ((reason == 23)
                    || (reason == 22)
                    || (reason == 24)
                    || (reason == 25)
                    || (reason == 26)) ?
                    ReasonCode.R_0008_CERT_OCSP_RESPONSE
                    : ReasonCode.R_0016_CERT_GENERAL;
        }

        var tsp = (TSPException) findCause(error, TSPException.class);
        if (tsp != null) {
            int reason = tsp.getReason();
            // TSP reason 32 maps to R_0009. Reason 33 splits on the message: if it contains
            // "unrecognized" in any case the result is R_0025, otherwise R_0011. Any other reason
            // maps to R_0010.
            return (reason == 32)
                    ? ReasonCode.R_0009_TSP_REQUEST_FORBIDDEN
                    : (reason == 33)
                    ? (tsp.getMessage().toLowerCase().contains("unrecognized")
                        ? ReasonCode.R_0025_TSP_REQUEST_UNRECOGNIZED
                        : ReasonCode.R_0011_TSP_REQUEST_REJECTED)
                    : ReasonCode.R_0010_TSP_GENERAL;
        }

        // unmatched reasons fall through to the next checks
        var edoc = (EDOCException) findCause(error, EDOCException.class);
        if (edoc != null) {
            int reason = edoc.getReason();
            // EDOC reason 10 and EDoc2 reason 22 both map to R_0012; other codes of these types
            // continue to the next checks.
            if (reason == 10) {
                return ReasonCode.R_0012_EDOC_INVALID;
            }
            if (reason == 14) {
                return ReasonCode.R_0021_SIGN_INIT_KEY;
            }
        }

        var edoc2 = (EDoc2Exception) findCause(error, EDoc2Exception.class);
        if (edoc2 != null) {
            int reason = edoc2.getReason();
            if (reason == 22) {
                return ReasonCode.R_0012_EDOC_INVALID;
            }
            if (reason == 12) {
                return ReasonCode.R_0018_FILE_WRITE_ACCESS;
            }
        }

        var pdf = (PdfException) findCause(error, PdfException.class);
        if (pdf != null) {
            int reason = pdf.getReason();
            if (reason == 21) {
                return ReasonCode.R_0017_PDF_BAD_FORMAT;
            }
            // PDF reasons 22 and 23 both map to the encryption reason.
            if (reason == 22) {
                return ReasonCode.R_0022_PDF_ENCRYPTION;
            }
            if (reason == 23) {
                return ReasonCode.R_0022_PDF_ENCRYPTION;
            }
            if (reason == 12) {
                return ReasonCode.R_0018_FILE_WRITE_ACCESS;
            }
        }

        var signableException = (SignableDocException) findCause(error, SignableDocException.class);
        // Only error code 1 is mapped; other codes continue to the application and transaction
        // checks.
        if ((signableException != null) && (signableException.getErrorCode() == 1)) {
            return ReasonCode.R_0023_PDF_VISIBLE_SIGNATURE_OUT_OF_SPACE;
        }

        var appException = (SignAnywhereException) findCause(error, SignAnywhereException.class);
        if (appException != null) {
            int code = appException.getErrorCode();
            if (code == 11) {
                return ReasonCode.R_0019_FILE_OPEN_NOT_SUPPORTED;
            }
            if (code == 22) {
                return ReasonCode.R_0024_MAIL_SEND_NOT_SUPPORTED;
            }
        }

        // Any TxApiException maps to R_0030, whatever its content.
        var txException = (TxApiException) findCause(error, TxApiException.class);
        if (txException != null) {
            return ReasonCode.R_0030_TX_API;
        }
        return null;
    }

    /**
     * Returns the outermost exception in the chain that is errorType or a subclass of it, or null
     * if there is none; a null error returns null at once.
     */
    private static Throwable findCause(Throwable error, Class<? extends Throwable> errorType) {
        while (error != null) {
            if (errorType.isAssignableFrom(error.getClass())) {
                return error;
            } else {
                error = error.getCause();
            }
        }
        return null;
    }
}
