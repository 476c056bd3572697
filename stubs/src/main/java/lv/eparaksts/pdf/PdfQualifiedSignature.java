// Stand-in for the eparaksts PDF signing library, written for this project from its callers: the long-term part of a signature being made: time-stamp over its value, certificates and revocation data (DSS).
package lv.eparaksts.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfQualifiedSignature {

    private final PdfBasicSignature signature;
    private byte[] signatureTimestamp;
    private final List<byte[]> certificates = new ArrayList<>();
    private final List<byte[]> ocsps = new ArrayList<>();
    private final List<byte[]> crls = new ArrayList<>();

    PdfQualifiedSignature(PdfBasicSignature signature) {
        this.signature = signature;
    }

    /**
     * @param algorithm digest name such as "SHA-256" or "SHA256", or its OID.
     * @return the digest of the signature value, as a signature time-stamp request needs it.
     */
    public byte[] getSignatureValueDigest(String algorithm) {
        String name = algorithm.matches("(?i)SHA\\d+") ? "SHA-" + algorithm.substring(3) : algorithm;
        try {
            return MessageDigest.getInstance(name).digest(signature.getSignatureValue());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Unknown digest algorithm: " + algorithm, e);
        }
    }

    /**
     * @param token the encoded RFC 3161 time-stamp token (a CMS ContentInfo).
     */
    public void setSignatureTimestamp(byte[] token) {
        this.signatureTimestamp = token != null ? token.clone() : null;
    }

    byte[] getSignatureTimestamp() {
        return signatureTimestamp;
    }

    public X509Certificate getSigningCertificate() {
        return signature.getSigningCertificate();
    }

    public void setCertificateValues(List<X509Certificate> values) {
        certificates.clear();
        try {
            for (X509Certificate certificate : values) {
                certificates.add(certificate.getEncoded());
            }
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Unencodable certificate", e);
        }
    }

    /**
     * @param ocspResponses DER-encoded OCSP responses.
     * @param crlValues DER-encoded CRLs.
     */
    public void setRevocationValues(List<byte[]> ocspResponses, List<byte[]> crlValues) {
        ocsps.clear();
        crls.clear();
        if (ocspResponses != null) {
            ocsps.addAll(ocspResponses);
        }
        if (crlValues != null) {
            crls.addAll(crlValues);
        }
    }

    boolean hasValidationData() {
        return !certificates.isEmpty() || !ocsps.isEmpty() || !crls.isEmpty();
    }

    /**
     * Adds the document security store (Certs, OCSPs, CRLs) in a new incremental revision.
     */
    byte[] addDss(byte[] signed) throws IOException {
        try (PDDocument pdf = Loader.loadPDF(signed)) {
            COSDictionary catalog = pdf.getDocumentCatalog().getCOSObject();
            COSDictionary dss = new COSDictionary();
            addStreams(pdf, dss, "Certs", certificates);
            addStreams(pdf, dss, "OCSPs", ocsps);
            addStreams(pdf, dss, "CRLs", crls);
            catalog.setItem(COSName.getPDFName("DSS"), dss);
            dss.setNeedToBeUpdated(true);
            catalog.setNeedToBeUpdated(true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pdf.saveIncremental(out);
            return out.toByteArray();
        }
    }

    private static void addStreams(PDDocument pdf, COSDictionary dss, String key, List<byte[]> values) throws IOException {
        if (values.isEmpty()) {
            return;
        }
        COSArray array = new COSArray();
        for (byte[] value : values) {
            COSStream stream = pdf.getDocument().createCOSStream();
            try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
                out.write(value);
            }
            stream.setNeedToBeUpdated(true);
            array.add(stream);
        }
        array.setNeedToBeUpdated(true);
        dss.setItem(COSName.getPDFName(key), array);
    }
}
