/*
 * Stand-in for the PKI library's certificate validator, written for this project from its callers:
 * PKIX path validation against the TrustStore with date checks, CRL and OCSP revocation checks.
 */
package lv.pasts.eme.cert;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1IA5String;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1OctetString;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.CRLDistPoint;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.DistributionPoint;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.DistributionPointName;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Extension;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.GeneralName;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.GeneralNames;
import lv.pasts.eme.util.HttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CertValidator {

    private static final Logger log = LogManager.getLogger(CertValidator.class);

    private final TrustStore trustStore;
    private boolean targetCertCrlEnabled;

    public CertValidator(TrustStore trustStore) {
        this.trustStore = trustStore;
    }

    /** Whether validateCertStatusUsingCRL checks the certificate it is given. */
    public void setTargetCertCrlEnabled(boolean enabled) {
        this.targetCertCrlEnabled = enabled;
    }

    /**
     * Validates the path (first certificate = target) at date against the trusted CAs; then, if asked,
     * the target's revocation status by CRL and by OCSP.
     */
    public void validateCertificatePath(CertPath path, Date date, boolean crlCheck, boolean ocspCheck) {
        List<? extends Certificate> certs = path.getCertificates();
        for (Certificate c : certs) {
            checkDates((X509Certificate) c, date);
        }
        List<Certificate> toValidate = new ArrayList<>(certs);
        while (!toValidate.isEmpty() && trustStore.isTrusted((X509Certificate) toValidate.get(toValidate.size() - 1))) {
            toValidate.remove(toValidate.size() - 1);
        }
        if (!toValidate.isEmpty()) {
            try {
                PKIXParameters params = new PKIXParameters(trustStore.getKeyStore());
                params.setDate(date);
                params.setRevocationEnabled(false);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(toValidate), params);
            } catch (Exception e) {
                throw new CertValidatorException("certificate path not valid: " + e.getMessage(),
                        CertValidatorException.PATH_INVALID, e);
            }
        }
        X509Certificate target = (X509Certificate) certs.get(0);
        if (crlCheck) {
            checkCrl(target, date);
        }
        if (ocspCheck) {
            validateCertStatusUsingOCSP(target, date, new OCSPClient(trustStore, true));
        }
    }

    /** Checks the dates and, when enabled by setTargetCertCrlEnabled, the CRL status of cert at date. */
    public void validateCertStatusUsingCRL(X509Certificate cert, Date date) {
        checkDates(cert, date);
        if (targetCertCrlEnabled) {
            checkCrl(cert, date);
        }
    }

    /** Checks the dates and the OCSP status of cert at date. */
    public static void validateCertStatusUsingOCSP(X509Certificate cert, Date date, OCSPClient client) {
        checkDates(cert, date);
        client.checkStatus(cert, date);
    }

    public static X509Certificate parse(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new CertValidatorException("not a certificate: " + e.getMessage(), CertValidatorException.GENERAL, e);
        }
    }

    static void checkDates(X509Certificate cert, Date date) {
        try {
            cert.checkValidity(date);
        } catch (CertificateExpiredException e) {
            throw new CertValidatorException("certificate expired: " + cert.getSubjectX500Principal(),
                    CertValidatorException.EXPIRED, e);
        } catch (CertificateNotYetValidException e) {
            throw new CertValidatorException("certificate not yet valid: " + cert.getSubjectX500Principal(),
                    CertValidatorException.NOT_YET_VALID, e);
        }
    }

    private void checkCrl(X509Certificate cert, Date date) {
        X509Certificate issuer = trustStore.findIssuer(cert);
        if (issuer == null) {
            throw new CertValidatorException("issuer not trusted: " + cert.getIssuerX500Principal(),
                    CertValidatorException.PATH_INVALID);
        }
        List<String> urls = crlUrls(cert);
        if (urls.isEmpty()) {
            throw new CertValidatorException("certificate has no CRL distribution point",
                    CertValidatorException.CRL_UNAVAILABLE);
        }
        Exception last = null;
        for (String url : urls) {
            try (InputStream in = new HttpClient(url).sendRequest(null, null, null)) {
                X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
                crl.verify(issuer.getPublicKey());
                X509CRLEntry entry = crl.getRevokedCertificate(cert);
                if (entry != null && !entry.getRevocationDate().after(date)) {
                    throw new CertValidatorException("certificate revoked on " + entry.getRevocationDate(),
                            CertValidatorException.REVOKED);
                }
                log.debug("checkCrl: not revoked per " + url);
                return;
            } catch (CertValidatorException e) {
                throw e;
            } catch (Exception e) {
                log.warn("checkCrl: " + url + ": " + e.getMessage());
                last = e;
            }
        }
        throw new CertValidatorException("no CRL could be read: " + last.getMessage(),
                CertValidatorException.CRL_UNAVAILABLE, last);
    }

    private static List<String> crlUrls(X509Certificate cert) {
        List<String> urls = new ArrayList<>();
        byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (ext == null) {
            return urls;
        }
        CRLDistPoint cdp = CRLDistPoint.getInstance(ASN1OctetString.getInstance(ext).getOctets());
        for (DistributionPoint dp : cdp.getDistributionPoints()) {
            DistributionPointName name = dp.getDistributionPoint();
            if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
                for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames()) {
                    if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        urls.add(ASN1IA5String.getInstance(gn.getName()).getString());
                    }
                }
            }
        }
        return urls;
    }
}
