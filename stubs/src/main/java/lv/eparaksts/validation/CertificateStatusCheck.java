/*
 * Stand-in for the validation library, written for this project from its callers: the signing
 * certificate's status check shared by the eDoc2 and PDF validators of these stand-ins.
 */
package lv.eparaksts.validation;

import java.security.cert.X509Certificate;
import java.util.Date;

import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extension;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.CertValidatorException;
import lv.pasts.eme.cert.OCSPClient;
import lv.pasts.eme.cert.TrustStore;

public final class CertificateStatusCheck {

    private CertificateStatusCheck() {
    }

    /**
     * The status from the OCSP responder, else the CRL, the certificate names (none named: no check):
     * revoked is FAILED, no answer UNCHECKED.
     */
    public static void check(X509Certificate certificate, Date time, ValidationResult result) {
        boolean crl = certificate.getExtensionValue(Extension.cRLDistributionPoints.getId()) != null;
        if (!crl && certificate.getExtensionValue(Extension.authorityInfoAccess.getId()) == null) {
            return;
        }
        ValidationResult status = result.addResult(ValidationType.SIGNATURE_SIGNING_CERTIFICATE_STATUS);
        TrustStore trust = TrustStore.getInstance(false);
        try {
            try {
                CertValidator.validateCertStatusUsingOCSP(certificate, time, new OCSPClient(trust, true));
            } catch (CertValidatorException e) {
                if (e.getReason() == CertValidatorException.REVOKED || !crl) {
                    throw e;
                }
                CertValidator validator = new CertValidator(trust);
                validator.setTargetCertCrlEnabled(true);
                validator.validateCertStatusUsingCRL(certificate, time);
            }
            status.checkPassed();
        } catch (CertValidatorException e) {
            if (e.getReason() == CertValidatorException.REVOKED) {
                status.checkFailed(e.getMessage());
            } else {
                status.checkUnchecked(e.getMessage());
            }
        }
    }
}
