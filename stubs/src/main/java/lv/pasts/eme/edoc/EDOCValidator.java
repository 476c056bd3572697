/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * checks a container and each signature (certificate, signature value, data file digests,
 * time stamp) and builds the result tree with the check type codes the program displays.
 */
package lv.pasts.eme.edoc;

import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import lv.eparaksts.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.eparaksts.org.bouncycastle.v170.cms.CMSSignedData;
import lv.eparaksts.org.bouncycastle.v170.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import lv.eparaksts.org.bouncycastle.v170.tsp.TimeStampToken;
import lv.eparaksts.org.bouncycastle.v170.util.Selector;

import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.CertValidatorException;
import lv.pasts.eme.cert.TrustStore;

/*
 * Check type codes (EDOCValidatorResult.getType), as this stand-in uses them:
 *   0 container            11 data files: 111 present, 112 readable
 *                          12 properties: 121 format given, 122 format supported
 *                          20 signatures, one 21 per signature (description = id):
 *      22 signing certificate: 311 valid at signing time, 312 trusted path, 313 non-repudiation key usage
 *      23 signature value, 231 data file digests
 *      33 time stamp: 331 token signature, 332 imprint of the signature value, 333 TSA certificate valid then
 * A failed 23 or 231 means the signed content has changed.
 */
final class EDOCValidator {

    private final EDOC edoc;
    private final EDOCValidatorListener listener;

    EDOCValidator(EDOC edoc, EDOCValidatorListener listener) {
        this.edoc = edoc;
        this.listener = listener;
    }

    EDOCValidatorResult validate() {
        EDOCValidatorResult root = start(null, 0, null);
        checkFiles(start(root, 11, null));
        checkProperties(start(root, 12, null));
        EDOCValidatorResult all = start(root, 20, String.valueOf(edoc.signatures.size()));
        if (edoc.signatures.isEmpty()) {
            all.uncheck("The container has no signatures");
        }
        for (EDOCSignature signature : edoc.signatures.values()) {
            EDOCValidatorResult result = new EDOCValidatorResult(21, signature.getID(), signature.getID());
            all.add(result);
            check(21);
            checkSignature(result, signature);
            result.aggregate();
        }
        all.aggregate();
        return root.aggregate();
    }

    private void checkFiles(EDOCValidatorResult group) {
        EDOCValidatorResult present = start(group, 111, null);
        if (edoc.files.isEmpty()) {
            present.fail("The container has no data files");
        }
        EDOCValidatorResult readable = start(group, 112, null);
        for (EDOCDataFile dataFile : edoc.files.values()) {
            if (!dataFile.getTemporaryFile().canRead()) {
                readable.fail(dataFile.getName());
            }
        }
        group.aggregate();
    }

    private void checkProperties(EDOCValidatorResult group) {
        String format = edoc.baseProperties.values.get("eDoc_Format");
        EDOCValidatorResult given = start(group, 121, format);
        if (format == null) {
            given.fail("No eDoc_Format base property");
        }
        EDOCValidatorResult supported = start(group, 122, null);
        if (format != null && !format.startsWith("1.")) {
            supported.fail("Unsupported format version " + format);
        }
        group.aggregate();
    }

    private void checkSignature(EDOCValidatorResult result, EDOCSignature signature) {
        X509Certificate certificate;
        try {
            certificate = signature.getCertificate();
        } catch (EDOCException ex) {
            result.fail(ex.getMessage());
            return;
        }
        checkCertificate(start(result, 22, null), signature, certificate);
        checkValue(start(result, 23, signature.signatureMethod), signature, certificate);
        if (signature.timeStamp != null || signature.getSignatureType().getSignatureLevel() >= 2) {
            checkTimeStamp(start(result, 33, null), signature);
        }
    }

    private void checkCertificate(EDOCValidatorResult group, EDOCSignature signature, X509Certificate certificate) {
        EDOCValidatorResult validity = start(group, 311, null);
        try {
            certificate.checkValidity(signature.getSigningTime());
        } catch (Exception ex) {
            validity.fail(ex.getMessage());
        }
        EDOCValidatorResult trusted = start(group, 312, null);
        try {
            TrustStore trustStore = TrustStore.getInstance(true);
            new CertValidator(trustStore).validateCertificatePath(
                    trustStore.generateCertificatePath(certificate, false), signature.getSigningTime(), false, false);
        } catch (Exception ex) {
            if (ex instanceof CertValidatorException) {
                trusted.fail(String.valueOf(ex.getMessage()));
            } else {
                trusted.uncheck("The certificate path could not be checked: " + ex.getMessage());
            }
        }
        EDOCValidatorResult usage = start(group, 313, null);
        boolean[] keyUsage = certificate.getKeyUsage();
        if (keyUsage == null || keyUsage.length < 2 || !keyUsage[1]) {
            usage.fail("The certificate is not for non-repudiation signatures");
        }
        group.aggregate();
    }

    private void checkValue(EDOCValidatorResult group, EDOCSignature signature, X509Certificate certificate) {
        try {
            String certificateDigest = EDOCSignature.base64(
                    MessageDigest.getInstance(signature.digestMethod).digest(certificate.getEncoded()));
            if (!certificateDigest.equals(signature.certificateDigest)) {
                group.fail("The certificate is not the one that was signed");
            }
            Signature verifier = Signature.getInstance(signature.signatureMethod);
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(signature.signedInfo);
            if (!verifier.verify(signature.signatureValue)) {
                group.fail("The signature value does not match");
            }
        } catch (Exception ex) {
            group.fail("The signature value cannot be verified: " + ex);
        }
        EDOCValidatorResult references = start(group, 231, null);
        for (Map.Entry<String, String> ref : signature.references.entrySet()) {
            EDOCDataFile dataFile = edoc.files.get(ref.getKey());
            try {
                if (dataFile == null) {
                    references.fail("Missing file " + ref.getKey());
                } else if (!EDOCSigner.digest(dataFile.getTemporaryFile(), signature.digestMethod).equals(ref.getValue())) {
                    references.fail("Changed file " + ref.getKey());
                }
            } catch (Exception ex) {
                references.fail(ref.getKey() + ": " + ex);
            }
        }
        for (String name : edoc.files.keySet()) {
            if (!signature.references.containsKey(name)) {
                references.fail("Unsigned file " + name);
            }
        }
        group.aggregate();
    }

    private void checkTimeStamp(EDOCValidatorResult group, EDOCSignature signature) {
        if (signature.timeStamp == null) {
            group.fail("The signature has no time stamp");
            return;
        }
        EDOCValidatorResult tokenSignature = start(group, 331, null);
        TimeStampToken token;
        X509Certificate tsaCertificate = null;
        try {
            token = new TimeStampToken(new CMSSignedData(signature.timeStamp));
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> matches = token.getCertificates()
                    .getMatches((Selector<X509CertificateHolder>) token.getSID());
            if (matches.isEmpty()) {
                tokenSignature.uncheck("The time stamp does not contain its signer's certificate");
            } else {
                X509CertificateHolder holder = matches.iterator().next();
                tsaCertificate = new JcaX509CertificateConverter().getCertificate(holder);
                token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(holder));
            }
        } catch (Exception ex) {
            tokenSignature.fail("The time stamp cannot be verified: " + ex.getMessage());
            group.aggregate();
            return;
        }
        EDOCValidatorResult imprint = start(group, 332, null);
        try {
            byte[] expected = MessageDigest.getInstance(token.getTimeStampInfo().getMessageImprintAlgOID().getId())
                    .digest(signature.signatureValue);
            if (!Arrays.equals(expected, token.getTimeStampInfo().getMessageImprintDigest())) {
                imprint.fail("The time stamp is not over this signature value");
            }
        } catch (Exception ex) {
            imprint.fail(ex.getMessage());
        }
        EDOCValidatorResult tsaValidity = start(group, 333, null);
        Date genTime = token.getTimeStampInfo().getGenTime();
        if (tsaCertificate == null) {
            tsaValidity.uncheck("No time-stamping certificate");
        } else {
            try {
                tsaCertificate.checkValidity(genTime);
            } catch (Exception ex) {
                tsaValidity.fail(ex.getMessage());
            }
        }
        group.aggregate();
    }

    /** Reports the check to the listener and adds its result under parent (when given). */
    private EDOCValidatorResult start(EDOCValidatorResult parent, int type, String description) {
        check(type);
        EDOCValidatorResult result = new EDOCValidatorResult(type, description, null);
        return parent == null ? result : parent.add(result);
    }

    private void check(int type) {
        if (listener != null) {
            listener.doCheck(type);
        }
    }
}
