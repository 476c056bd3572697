/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * one signature of a container: the signed info (signing time, type, certificate digest and
 * data file digests), the signature value, the signer's certificate and an optional RFC 3161
 * time-stamp token over the signature value.
 */
package lv.pasts.eme.edoc;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

import lv.pasts.eme.tsp.TimeStamp;
import lv.pasts.eme.util.X509CertificateInfo;

public class EDOCSignature {

    private static final Logger log = LogManager.getLogger(EDOCSignature.class);

    private final String id;
    final byte[] signedInfo;
    final byte[] signatureValue;
    final byte[] certificate;
    final byte[] timeStamp;

    // read from the signed info
    final String signatureMethod;
    final String digestMethod;
    final String certificateDigest;
    final Map<String, String> references = new LinkedHashMap<>();
    private final Date signingTime;
    private final SignatureType signatureType;

    EDOCSignature(String id, byte[] signedInfo, byte[] signatureValue, byte[] certificate, byte[] timeStamp)
            throws EDOCException {
        this.id = id;
        this.signedInfo = signedInfo;
        this.signatureValue = signatureValue;
        this.certificate = certificate;
        this.timeStamp = timeStamp;
        try {
            Element root = EDOCXml.parse(signedInfo).getDocumentElement();
            if (!"SignedInfo".equals(root.getNodeName()) || !id.equals(root.getAttribute("Id"))) {
                throw new EDOCException("Signed info does not belong to signature " + id, EDOCException.INVALID_DOCUMENT);
            }
            signatureMethod = root.getAttribute("SignatureMethod");
            digestMethod = root.getAttribute("DigestMethod");
            synchronized (EDOCConstants.TIMESTAMP) {
                signingTime = EDOCConstants.TIMESTAMP.parse(EDOCXml.text(root, "SigningTime"));
            }
            Element type = EDOCXml.children(root, "SignatureType").get(0);
            signatureType = new SignatureType(type.getAttribute("Name"), Integer.parseInt(type.getAttribute("Level")));
            certificateDigest = EDOCXml.text(root, "SigningCertificate");
            for (Element ref : EDOCXml.children(root, "Reference")) {
                references.put(ref.getAttribute("Name"), ref.getTextContent());
            }
        } catch (EDOCException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new EDOCException("Malformed signed info in signature " + id + ": " + ex, EDOCException.INVALID_DOCUMENT, ex);
        }
    }

    public String getID() {
        return id;
    }

    public Date getSigningTime() {
        return signingTime;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }

    public X509Certificate getCertificate() throws EDOCException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certificate));
        } catch (Exception ex) {
            throw new EDOCException("Cannot read the certificate of signature " + id + ": " + ex.getMessage(),
                    EDOCException.INVALID_DOCUMENT, ex);
        }
    }

    /** The time stamp over the signature value, or null when there is none or it cannot be read. */
    public TimeStamp getSignatureTimeStamp() {
        if (timeStamp == null) {
            return null;
        }
        try {
            return new TimeStamp(timeStamp);
        } catch (Exception ex) {
            log.error("Cannot read the time stamp of signature " + id, ex);
            return null;
        }
    }

    public boolean isDigitalSeal() {
        try {
            return X509CertificateInfo.isDigitalSealCertificate(getCertificate());
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return false;
        }
    }

    static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
