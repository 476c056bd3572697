/*
 * Stand-in for the validation library, written for this project from its callers: the checks of the
 * signing certificate's status and of a signature time-stamp, shared by the eDoc2 and PDF validators.
 */
package lv.eparaksts.validation;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extension;
import lv.eparaksts.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.eparaksts.org.bouncycastle.v170.cms.CMSSignedData;
import lv.eparaksts.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import lv.eparaksts.org.bouncycastle.v170.operator.DefaultAlgorithmNameFinder;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampToken;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.CertValidatorException;
import lv.pasts.eme.cert.OCSPClient;
import lv.pasts.eme.cert.TrustStore;

public final class SignatureChecks {

    private SignatureChecks() {
    }

    /**
     * The status from the OCSP responder, else the CRL, the certificate names (none named: no check):
     * revoked is FAILED, no answer UNCHECKED.
     */
    public static void certificateStatus(X509Certificate certificate, Date time, ValidationResult result) {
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

    /** The digest of the signature value that a time-stamp must cover, by digest algorithm name. */
    public interface ValueDigest {
        byte[] digest(String algorithm) throws Exception;
    }

    /** Checks the token's signature and that it covers the signature value; returns its time, or null. */
    public static Date timestamp(byte[] der, ValueDigest value, ValidationResult result) {
        try {
            TimeStampToken token = new TimeStampToken(new CMSSignedData(der));
            String algorithm = new DefaultAlgorithmNameFinder()
                    .getAlgorithmName(token.getTimeStampInfo().getMessageImprintAlgOID());
            if (!MessageDigest.isEqual(value.digest(algorithm), token.getTimeStampInfo().getMessageImprintDigest())) {
                result.checkFailed("the time-stamp does not cover this signature value");
                return null;
            }
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID());
            if (certs.isEmpty()) {
                result.checkUnchecked("the time-stamp does not carry its signing certificate");
                return token.getTimeStampInfo().getGenTime();
            }
            X509Certificate tsa = new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
            if (token.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().build(tsa))) {
                result.checkPassed();
            } else {
                result.checkFailed("the time-stamp signature does not match");
            }
            return token.getTimeStampInfo().getGenTime();
        } catch (Exception e) {
            result.checkFailed("bad time-stamp: " + e.getMessage());
            return null;
        }
    }
}
