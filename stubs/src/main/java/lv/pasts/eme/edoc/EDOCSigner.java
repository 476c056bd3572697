/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * makes one signature over all data files of a container with the key of a KeyAccessor
 * (java.security Signature), and for levels 2 and 3 gets an RFC 3161 time stamp over the
 * signature value.
 */
package lv.pasts.eme.edoc;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lv.pasts.eme.cert.CertValidator;
import lv.pasts.eme.cert.TrustStore;
import lv.pasts.eme.security.KeyAccessor;
import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.tsp.TimeStampGenerator;
import lv.pasts.eme.util.HttpClient;

final class EDOCSigner {

    static final String DIGEST_METHOD = "SHA-256";

    private EDOCSigner() {
    }

    /** Returns null when the callback or the accessor cancels. */
    static EDOCSignature sign(EDOC edoc, EDOCSignatureContext context) throws EDOCException {
        if (edoc.files.isEmpty()) {
            throw new EDOCException("The container has no data files to sign", EDOCException.INVALID_DOCUMENT);
        }
        KeyAccessor accessor = context.keyAccessor;
        EDOCSignatureCallback callback = context.callback;
        SignatureType type = callback.selectSignatureType(
                new SignatureTypeList(new SignatureType(SignatureType.SIMPLE, 1)));
        if (type == null) {
            return null;
        }
        int level = type.getSignatureLevel();
        if (level < 1 || level > 3) {
            throw new EDOCException("Unknown signature level " + level, 0);
        }
        try {
            String alias = accessor.selectDocumentSigningCertificate();
            X509Certificate certificate = alias == null ? null : accessor.getCertificate(alias);
            if (certificate == null) {
                return null;
            }
            String authAlias = null;
            X509Certificate authCertificate = null;
            if (level >= 2) {
                authAlias = accessor.selectClientAuthenticationCertificate();
                authCertificate = authAlias == null ? null : accessor.getCertificate(authAlias);
                if (authCertificate == null) {
                    return null;
                }
            }
            if (level == 3) {
                // "verified": the signing certificate must pass the trust store's path check now
                TrustStore trustStore = TrustStore.getInstance(true);
                new CertValidator(trustStore).validateCertificatePath(
                        trustStore.generateCertificatePath(certificate, false), new Date(), false, false);
            }
            if (!callback.confirmSignature(type, certificate, authCertificate)) {
                return null;
            }
            callback.signatureProgress();

            String id = edoc.newSignatureId();
            String method = "EC".equals(certificate.getPublicKey().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA";
            byte[] signedInfo = signedInfo(edoc, id, method, type, certificate);
            PrivateKey key = accessor.getPrivateKey(alias);
            if (key == null) {
                throw new EDOCException("The signing key could not be accessed", EDOCException.SIGNING_KEY);
            }
            Signature signer = Signature.getInstance(method);
            try {
                signer.initSign(key);
            } catch (InvalidKeyException ex) {
                throw new EDOCException("The signing key cannot be used: " + ex.getMessage(), EDOCException.SIGNING_KEY, ex);
            }
            signer.update(signedInfo);
            byte[] value = signer.sign();
            callback.signatureProgress();

            byte[] timeStamp = null;
            if (level >= 2) {
                SSLSocketFactory factory = HttpClient.createSSLSocketFactory(
                        accessor.getKeyStoreBuilder(authAlias), authAlias, null);
                TimeStamp token = TimeStampGenerator.requestTimeStamp(TimeStampGenerator.DIGEST_ALGORITHM_SHA256,
                        MessageDigest.getInstance(DIGEST_METHOD).digest(value),
                        TimeStampGenerator.getTimeStampResponderURL(authCertificate), factory,
                        context.timeStampRequestProperties);
                timeStamp = token.getEncoded();
                callback.signatureProgress();
            }
            return new EDOCSignature(id, signedInfo, value, certificate.getEncoded(), timeStamp);
        } catch (EDOCException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new EDOCException("Signing failed: " + ex.getMessage(), 0, ex);
        }
    }

    /** The signed bytes: signing time, type, certificate digest and the digest of each data file. */
    private static byte[] signedInfo(EDOC edoc, String id, String method, SignatureType type,
            X509Certificate certificate) throws Exception {
        Document doc = EDOCXml.newDocument();
        Element root = doc.createElement("SignedInfo");
        doc.appendChild(root);
        root.setAttribute("Id", id);
        root.setAttribute("SignatureMethod", method);
        root.setAttribute("DigestMethod", DIGEST_METHOD);
        synchronized (EDOCConstants.TIMESTAMP) {
            EDOCXml.add(root, "SigningTime", EDOCConstants.TIMESTAMP.format(new Date()));
        }
        Element t = EDOCXml.add(root, "SignatureType");
        t.setAttribute("Name", type.getName());
        t.setAttribute("Level", String.valueOf(type.getSignatureLevel()));
        EDOCXml.add(root, "SigningCertificate",
                EDOCSignature.base64(MessageDigest.getInstance(DIGEST_METHOD).digest(certificate.getEncoded())));
        for (EDOCDataFile dataFile : edoc.files.values()) {
            Element ref = EDOCXml.add(root, "Reference", digest(dataFile.getTemporaryFile(), DIGEST_METHOD));
            ref.setAttribute("Name", dataFile.getName());
        }
        return EDOCXml.toBytes(doc);
    }

    /** Base64 digest of the file's content. */
    static String digest(File file, String algorithm) throws Exception {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                md.update(buffer, 0, n);
            }
        }
        return EDOCSignature.base64(md.digest());
    }
}
