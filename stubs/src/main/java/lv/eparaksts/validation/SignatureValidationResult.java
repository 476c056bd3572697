// Stand-in for the eparaksts validation library, written for this project from its callers: the result node of one signature, with what was learnt about its certificate and time-stamp.
package lv.eparaksts.validation;

import java.security.cert.X509Certificate;

public class SignatureValidationResult extends ValidationResult {

    private final String signatureId;
    private X509Certificate signingCertificate;

    public SignatureValidationResult(String signatureId) {
        super(ValidationType.SIGNATURE);
        this.signatureId = signatureId;
        setDescription(signatureId);
    }

    public String getSignatureId() {
        return signatureId;
    }

    public X509Certificate getSigningCertificate() {
        return signingCertificate;
    }

    public void setSigningCertificate(X509Certificate signingCertificate) {
        this.signingCertificate = signingCertificate;
    }

    /**
     * Telling a qualified time-stamping authority apart needs the trusted lists, which this
     * stand-in does not read, so the qualification is never established.
     *
     * @return null.
     */
    public TimestampQualification getTimestampQualification() {
        return null;
    }
}
