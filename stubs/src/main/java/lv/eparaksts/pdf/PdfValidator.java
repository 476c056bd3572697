// Stand-in for the eparaksts PDF signing library, written for this project from its callers: checks each PDF signature: byte range and signed attributes, CMS signature value, certificate validity, chain and OCSP/CRL status, time-stamp.
package lv.eparaksts.pdf;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1OctetString;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.Attribute;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.AttributeTable;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.CMSAttributes;
import lv.eparaksts.org.bouncycastle.v170.asn1.pkcs.PKCSObjectIdentifiers;
import lv.eparaksts.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.eparaksts.org.bouncycastle.v170.cms.CMSProcessableByteArray;
import lv.eparaksts.org.bouncycastle.v170.cms.CMSSignedData;
import lv.eparaksts.org.bouncycastle.v170.cms.SignerInformation;
import lv.eparaksts.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import lv.eparaksts.org.bouncycastle.v170.operator.DefaultAlgorithmNameFinder;
import lv.eparaksts.validation.SignatureChecks;
import lv.eparaksts.validation.SignatureProfile;
import lv.eparaksts.validation.SignatureValidationResult;
import lv.eparaksts.validation.ValidationPolicy;
import lv.eparaksts.validation.ValidationResult;
import lv.eparaksts.validation.ValidationStatus;
import lv.eparaksts.validation.ValidationType;
import lv.pasts.eme.cert.TrustStore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * A time-stamp is required unless the policy asks for BASIC_SIGNATURE. The chain is checked against
 * the trust store's CA certificates, then the revocation status from the source the certificate names.
 */
class PdfValidator {

    private static final Logger log = LogManager.getLogger(PdfValidator.class);

    private final PdfDocument document;
    private final List<PdfSignature> signatures;
    private final byte[] data;

    PdfValidator(PdfDocument document, List<PdfSignature> signatures, byte[] data) {
        this.document = document;
        this.signatures = signatures;
        this.data = data;
    }

    ValidationResult validate(ValidationPolicy policy) {
        ValidationResult root = new ValidationResult(ValidationType.ROOT);
        ValidationResult structure = root.addResult(ValidationType.STRUCTURE);
        check(structure.addResult(ValidationType.STRUCTURE_PDF_PAGE_COUNT),
                document.getPageCount() > 0, "the document has no pages");
        check(structure.addResult(ValidationType.STRUCTURE_SIGNATURE_COUNT),
                !signatures.isEmpty(), "the document has no signatures");
        boolean timestampRequired = policy == null
                || policy.getSignatureProfile() != SignatureProfile.BASIC_SIGNATURE;
        for (PdfSignature signature : signatures) {
            SignatureValidationResult result = root.addSignatureResult(signature.getId());
            try {
                validateSignature(signature, result, timestampRequired);
            } catch (RuntimeException e) {
                log.warn("validate " + signature.getId() + ": " + e.getMessage(), e);
                result.checkFailed(e.getMessage());
            }
        }
        return root;
    }

    private void validateSignature(PdfSignature signature, SignatureValidationResult result, boolean timestampRequired) {
        X509Certificate certificate = signature.getSigningCertificate();
        result.setSigningCertificate(certificate);
        SignerInformation signer = signature.getSigner();

        ValidationResult type = result.addResult(ValidationType.SIGNATURE_TYPE);
        String subFilter = signature.getSubFilter();
        boolean cades = PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName().equals(subFilter);
        if (!cades && !PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED.getName().equals(subFilter)) {
            type.checkFailed("unsupported signature format: " + subFilter);
            return;
        }
        type.checkPassed();
        if (signer == null) {
            result.addResult(ValidationType.SIGNATURE_VALUE).checkFailed("the signature holds no readable CMS");
            return;
        }

        ValidationResult attributes = result.addResult(cades
                ? ValidationType.SIGNATURE_PDF_ETSI_CADES_DETACHED_SIGNED_ATTRIBUTES
                : ValidationType.SIGNATURE_PDF_ADBE_PKCS7_DETACHED_SIGNED_ATTRIBUTES);
        checkSignedAttributes(signature, signer, certificate, cades, attributes);

        ValidationResult value = result.addResult(ValidationType.SIGNATURE_VALUE);
        check(value, certificate != null && verify(signature, certificate), "the signature value does not match");

        ValidationResult certResult = result.addResult(ValidationType.SIGNATURE_SIGNING_CERTIFICATE);
        Date time = signature.getClaimedSigningTime();
        byte[] token = signature.getSignatureTimestamp();
        if (token != null || timestampRequired) {
            ValidationResult tsResult = result.addResult(ValidationType.SIGNATURE_TIMESTAMP);
            if (token == null) {
                tsResult.checkFailed("the signature has no time-stamp");
            } else {
                Date genTime = SignatureChecks.timestamp(token, alg -> MessageDigest.getInstance(alg).digest(signer.getSignature()), tsResult);
                if (genTime != null) {
                    time = genTime;
                }
            }
        }
        if (certificate != null) {
            try {
                certificate.checkValidity(time != null ? time : new Date());
                certResult.checkPassed();
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                certResult.checkFailed("the signing certificate was not valid at " + time);
            }
            ValidationResult chain = result.addResult(ValidationType.SIGNATURE_SIGNING_CERTIFICATE_CHAIN);
            checkChain(signature, certificate, time != null ? time : new Date(), chain);
            if (chain.getStatus() == ValidationStatus.PASSED) {
                SignatureChecks.certificateStatus(certificate, time != null ? time : new Date(), result);
            }
        } else {
            certResult.checkFailed("the signature has no signing certificate");
        }
    }

    /**
     * The byte range must cover the file except the signature contents, the message digest must
     * match it, and a CAdES signature must name its certificate in a signing-certificate attribute.
     */
    private void checkSignedAttributes(PdfSignature signature, SignerInformation signer, X509Certificate certificate,
            boolean cades, ValidationResult result) {
        int[] range = signature.getByteRange();
        if (range == null || range.length != 4 || range[0] != 0 || range[1] < 0 || range[2] < range[1]
                || range[3] < 0 || (long) range[2] + range[3] > data.length) {
            result.checkFailed("invalid byte range " + Arrays.toString(range));
            return;
        }
        AttributeTable signed = signer.getSignedAttributes();
        Attribute messageDigest = signed != null ? signed.get(CMSAttributes.messageDigest) : null;
        if (messageDigest == null) {
            result.checkFailed("no message digest attribute");
            return;
        }
        try {
            String algorithm = new DefaultAlgorithmNameFinder().getAlgorithmName(signer.getDigestAlgorithmID());
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(data, range[0], range[1]);
            md.update(data, range[2], range[3]);
            byte[] expected = ASN1OctetString.getInstance(messageDigest.getAttrValues().getObjectAt(0)).getOctets();
            if (!MessageDigest.isEqual(md.digest(), expected)) {
                result.checkFailed("the document was changed after signing");
                return;
            }
        } catch (Exception e) {
            result.checkFailed("message digest not checked: " + e.getMessage());
            return;
        }
        if (cades && signed.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2) == null
                && signed.get(PKCSObjectIdentifiers.id_aa_signingCertificate) == null) {
            result.checkFailed("no signing-certificate attribute");
            return;
        }
        if (certificate == null) {
            result.checkFailed("the signing certificate is not in the signature");
            return;
        }
        result.checkPassed();
    }

    /**
     * Verifies the CMS over the signed byte ranges (BouncyCastle also checks the message digest).
     */
    private boolean verify(PdfSignature signature, X509Certificate certificate) {
        try {
            int[] range = signature.getByteRange();
            byte[] content = new byte[range[1] + range[3]];
            System.arraycopy(data, range[0], content, 0, range[1]);
            System.arraycopy(data, range[2], content, range[1], range[3]);
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), signature.getContents());
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate));
        } catch (Exception e) {
            log.debug("verify: " + e.getMessage());
            return false;
        }
    }

    /**
     * PKIX path (revocation off) at the signing time to a CA of the configured trust store, with the
     * certificates the CMS carries as intermediates. No path found leaves the check UNCHECKED.
     */
    private static void checkChain(PdfSignature signature, X509Certificate certificate, Date time, ValidationResult result) {
        try {
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(certificate);
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(TrustStore.getInstance(false).getKeyStore(), target);
            parameters.setRevocationEnabled(false);
            parameters.setDate(time);
            List<X509Certificate> pool = new ArrayList<>();
            pool.add(certificate);
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> carried = signature.getCms().getCertificates().getMatches(null);
            for (X509CertificateHolder holder : carried) {
                pool.add(converter.getCertificate(holder));
            }
            parameters.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(pool)));
            CertPathBuilder.getInstance("PKIX").build(parameters);
            result.checkPassed();
        } catch (InvalidAlgorithmParameterException e) {
            result.checkUnchecked("no trusted CA certificates are configured");
        } catch (Exception e) {
            result.checkUnchecked("no chain to a trusted CA: " + e.getMessage());
        }
    }

    private static void check(ValidationResult result, boolean ok, String reason) {
        if (ok) {
            result.checkPassed();
        } else {
            result.checkFailed(reason);
        }
    }
}
