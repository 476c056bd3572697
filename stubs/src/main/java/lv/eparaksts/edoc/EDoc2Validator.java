/*
 * Stand-in for the signing library's eDoc 2.0 validation, written for this project from its callers:
 * checks structure, data file and signed-properties digests, signing certificate reference, signature value,
 * the certificate chain to the trust store's CAs and its OCSP/CRL status, and time-stamps.
 */
package lv.eparaksts.edoc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Element;

import lv.eparaksts.validation.SignatureChecks;
import lv.eparaksts.validation.SignatureProfile;
import lv.eparaksts.validation.SignatureValidationResult;
import lv.eparaksts.validation.ValidationPolicy;
import lv.eparaksts.validation.ValidationResult;
import lv.eparaksts.validation.ValidationType;
import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.CertValidatorException;
import lv.pasts.eme.cert.TrustStore;

class EDoc2Validator {

    private static final Logger log = LogManager.getLogger(EDoc2Validator.class);

    private static final Map<String, String> DIGESTS = Map.of(
            "http://www.w3.org/2000/09/xmldsig#sha1", "SHA-1",
            "http://www.w3.org/2001/04/xmlenc#sha256", "SHA-256",
            "http://www.w3.org/2001/04/xmldsig-more#sha384", "SHA-384",
            "http://www.w3.org/2001/04/xmlenc#sha512", "SHA-512");

    private final EDoc2 edoc;

    EDoc2Validator(EDoc2 edoc) {
        this.edoc = edoc;
    }

    ValidationResult validate(ValidationPolicy policy) {
        ValidationResult root = new ValidationResult(ValidationType.ROOT);
        ValidationResult structure = root.addResult(ValidationType.STRUCTURE);
        check(structure.addResult(ValidationType.STRUCTURE_EDOC_DATA_OBJECT_COUNT),
                edoc.getDataObjectCount() > 0, "the container has no data files");
        check(structure.addResult(ValidationType.STRUCTURE_SIGNATURE_COUNT),
                edoc.getSignatureCount() > 0, "the container has no signatures");
        boolean timestampRequired = policy == null
                || policy.getSignatureProfile() != SignatureProfile.BASIC_SIGNATURE;
        for (int i = 0; i < edoc.getSignatureCount(); i++) {
            EDoc2Signature sig = edoc.getSignature(i);
            SignatureValidationResult result = root.addSignatureResult(sig.getId());
            try {
                validateSignature(sig, result, timestampRequired);
            } catch (RuntimeException e) {
                log.warn("validate " + sig.getId() + ": " + e.getMessage(), e);
                result.checkFailed(e.getMessage());
            }
        }
        return root;
    }

    private void validateSignature(EDoc2Signature sig, SignatureValidationResult result, boolean timestampRequired) {
        Element element = sig.element();
        if (element == null || !sig.hasValue()) {
            result.checkFailed("the signature is not complete");
            return;
        }
        X509Certificate cert = sig.getSigningCertificate();
        result.setSigningCertificate(cert);
        Element signedInfo = Xades.child(element, Xades.DS, "SignedInfo");
        String jca = Xades.jcaSignatureAlgorithm(sig.signatureMethodUri);
        ValidationResult method = result.addResult(ValidationType.SIGNATURE_METHOD);
        check(method, jca != null, "unsupported signature method " + sig.signatureMethodUri);

        checkReferences(sig, signedInfo, result.addResult(ValidationType.SIGNATURE_EDOC_DATA_OBJECT_REFERENCES));
        checkCertificateReference(sig, cert, result.addResult(ValidationType.SIGNATURE_EDOC_SIGNING_CERTIFICATE_REFERENCES));

        ValidationResult value = result.addResult(ValidationType.SIGNATURE_VALUE);
        if (cert == null || jca == null) {
            value.checkFailed("no signing certificate or unsupported method");
        } else {
            check(value, verifyValue(sig, signedInfo, cert, jca), "the signature value does not match");
        }

        ValidationResult certResult = result.addResult(ValidationType.SIGNATURE_SIGNING_CERTIFICATE);
        Date time = sig.getClaimedSigningTime();
        List<byte[]> timestamps = sig.getSignatureTimestamps();
        if (!timestamps.isEmpty() || timestampRequired) {
            ValidationResult tsResult = result.addResult(ValidationType.SIGNATURE_TIMESTAMP);
            if (timestamps.isEmpty()) {
                tsResult.checkFailed("the signature has no time-stamp");
            }
            for (byte[] token : timestamps) {
                Date genTime = SignatureChecks.timestamp(token, alg -> new EDoc2QualifiedSignature(sig).getSignatureValueDigest(alg), tsResult);
                if (genTime != null) {
                    time = genTime;
                }
            }
        }
        if (cert != null) {
            try {
                cert.checkValidity(time != null ? time : new Date());
                certResult.checkPassed();
            } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                certResult.checkFailed("the signing certificate was not valid at " + time);
            }
            checkChain(cert, time != null ? time : new Date(), result);
        } else {
            certResult.checkFailed("the signature has no signing certificate");
        }
    }

    /**
     * The path to a CA of the trust store at the signing time (no path leaves it UNCHECKED), then the
     * certificate's status.
     */
    private static void checkChain(X509Certificate cert, Date time, ValidationResult result) {
        ValidationResult chain = result.addResult(ValidationType.SIGNATURE_SIGNING_CERTIFICATE_CHAIN);
        TrustStore trust = TrustStore.getInstance(false);
        try {
            new CertValidator(trust).validateCertificatePath(trust.generateCertificatePath(cert, false), time, false, false);
            chain.checkPassed();
        } catch (CertValidatorException e) {
            chain.checkUnchecked("no chain to a trusted CA: " + e.getMessage());
            return;
        }
        SignatureChecks.certificateStatus(cert, time, result);
    }

    /** Every data file is referenced once with a matching digest, and the signed properties digest matches. */
    private void checkReferences(EDoc2Signature sig, Element signedInfo, ValidationResult result) {
        Set<String> seen = new HashSet<>();
        boolean signedProperties = false;
        for (Element ref : Xades.children(signedInfo, Xades.DS, "Reference")) {
            String uri = ref.getAttribute("URI");
            byte[] expected = EDoc2Signature.decodeBase64(Xades.text(Xades.child(ref, Xades.DS, "DigestValue")));
            String alg = DIGESTS.get(Xades.child(ref, Xades.DS, "DigestMethod").getAttribute("Algorithm"));
            if (alg == null) {
                result.checkFailed("unsupported digest method in reference " + uri);
                continue;
            }
            if (uri.startsWith("#")) {
                Element target = sig.signedProperties();
                if (target == null || !uri.substring(1).equals(target.getAttribute("Id"))) {
                    result.checkFailed("reference " + uri + " does not point to the signed properties");
                    continue;
                }
                signedProperties = true;
                byte[] c14n = canonicalize(target, transformAlgorithm(ref));
                check(result, MessageDigest.isEqual(expected, digest(alg, c14n)), "the signed properties digest does not match");
                continue;
            }
            String name = Xades.decodeUri(uri);
            DataObject obj = edoc.findDataObject(name);
            if (obj == null) {
                result.checkFailed("referenced data file is missing: " + name);
                continue;
            }
            seen.add(name);
            check(result, MessageDigest.isEqual(expected, digestFile(alg, obj)), "data file changed: " + name);
        }
        if (!signedProperties) {
            result.checkFailed("the signed properties are not signed");
        }
        for (DataObject obj : edoc.dataObjects()) {
            if (!seen.contains(obj.getName())) {
                result.checkFailed("data file not covered by the signature: " + obj.getName());
            }
        }
    }

    private void checkCertificateReference(EDoc2Signature sig, X509Certificate cert, ValidationResult result) {
        Element ssp = sig.signedSignatureProperties();
        Element sc = ssp == null ? null : Xades.child(ssp, Xades.XADES, "SigningCertificateV2");
        if (sc == null && ssp != null) {
            sc = Xades.child(ssp, Xades.XADES, "SigningCertificate");
        }
        Element certDigest = sc == null ? null : Xades.path(sc, Xades.XADES, "Cert", Xades.XADES, "CertDigest");
        if (certDigest == null || cert == null) {
            result.checkFailed("no signing certificate reference");
            return;
        }
        String alg = DIGESTS.get(Xades.child(certDigest, Xades.DS, "DigestMethod").getAttribute("Algorithm"));
        byte[] expected = EDoc2Signature.decodeBase64(Xades.text(Xades.child(certDigest, Xades.DS, "DigestValue")));
        try {
            check(result, alg != null && MessageDigest.isEqual(expected, digest(alg, cert.getEncoded())),
                    "the signing certificate reference does not match");
        } catch (java.security.cert.CertificateEncodingException e) {
            result.checkFailed(e.getMessage());
        }
    }

    private boolean verifyValue(EDoc2Signature sig, Element signedInfo, X509Certificate cert, String jca) {
        Element c14nMethod = Xades.child(signedInfo, Xades.DS, "CanonicalizationMethod");
        byte[] signed = canonicalize(signedInfo, c14nMethod.getAttribute("Algorithm"));
        byte[] value = EDoc2Signature.decodeBase64(Xades.text(Xades.child(sig.element(), Xades.DS, "SignatureValue")));
        try {
            Signature s = Signature.getInstance(jca.endsWith("ECDSA") ? jca + "inP1363Format" : jca);
            s.initVerify(cert.getPublicKey());
            s.update(signed);
            return s.verify(value);
        } catch (java.security.GeneralSecurityException e) {
            log.debug("verifyValue: " + e.getMessage());
            return false;
        }
    }

    private static String transformAlgorithm(Element ref) {
        Element transforms = Xades.child(ref, Xades.DS, "Transforms");
        Element t = transforms != null ? Xades.child(transforms, Xades.DS, "Transform") : null;
        return t != null ? t.getAttribute("Algorithm") : Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;
    }

    private static byte[] canonicalize(Element e, String algorithm) {
        try {
            Init.init();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Canonicalizer.getInstance(algorithm).canonicalizeSubtree(e, out);
            return out.toByteArray();
        } catch (Exception ex) {
            throw new EDoc2Exception("canonicalisation " + algorithm + " failed: " + ex.getMessage(),
                    EDoc2Exception.INVALID_FORMAT, ex);
        }
    }

    private static byte[] digest(String alg, byte[] data) {
        try {
            return MessageDigest.getInstance(alg).digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digestFile(String alg, DataObject obj) {
        try {
            MessageDigest md = MessageDigest.getInstance(alg);
            try (InputStream in = new DigestInputStream(Files.newInputStream(obj.getFile().toPath()), md)) {
                in.transferTo(OutputStream.nullOutputStream());
            }
            return md.digest();
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            throw new EDoc2Exception("cannot read " + obj.getName() + ": " + e.getMessage(), EDoc2Exception.INVALID_FORMAT, e);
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
