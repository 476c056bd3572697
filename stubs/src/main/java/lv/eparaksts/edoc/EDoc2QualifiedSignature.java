/*
 * Stand-in for the signing library's XAdES unsigned properties, written for this project from its callers:
 * digest for the signature time-stamp, then SignatureTimeStamp, CertificateValues and RevocationValues.
 */
package lv.eparaksts.edoc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Element;

import lv.eparaksts.util.AlgorithmUtils;

public class EDoc2QualifiedSignature {

    private final EDoc2Signature sig;

    EDoc2QualifiedSignature(EDoc2Signature sig) {
        this.sig = sig;
    }

    /** Digest (e.g. "SHA-256" or "SHA256") of the exclusive canonical ds:SignatureValue, for the signature time-stamp. */
    public byte[] getSignatureValueDigest(String digestAlgorithm) {
        Element sv = new EDoc2BasicSignature(sig).signatureValueElement();
        if (sv.getTextContent().trim().isEmpty()) {
            throw new EDoc2Exception("signature " + sig.getId() + " has no value yet", EDoc2Exception.INVALID_STATE);
        }
        try {
            return MessageDigest.getInstance(AlgorithmUtils.normalizeMessageDigestAlgName(digestAlgorithm))
                    .digest(Xades.canonicalize(sv));
        } catch (NoSuchAlgorithmException e) {
            throw new EDoc2Exception("unknown digest algorithm: " + digestAlgorithm, EDoc2Exception.INVALID_STATE, e);
        }
    }

    public X509Certificate getSigningCertificate() {
        return sig.getSigningCertificate();
    }

    /** Replaces the signature time-stamps with these DER time-stamp tokens. */
    public void setSignatureTimestamps(List<byte[]> timestamps) {
        Element usp = replace("SignatureTimeStamp");
        for (int i = 0; i < timestamps.size(); i++) {
            Element ts = Xades.add(usp, Xades.XADES, "xades:SignatureTimeStamp");
            ts.setAttribute("Id", sig.getId() + "-T" + i);
            Xades.add(ts, Xades.DS, "ds:CanonicalizationMethod").setAttribute("Algorithm", Xades.EXC_C14N);
            Xades.add(ts, Xades.XADES, "xades:EncapsulatedTimeStamp", base64(timestamps.get(i)));
        }
    }

    public void setCertificateValues(List<X509Certificate> certificates) {
        Element values = Xades.add(replace("CertificateValues"), Xades.XADES, "xades:CertificateValues");
        for (X509Certificate cert : certificates) {
            try {
                Xades.add(values, Xades.XADES, "xades:EncapsulatedX509Certificate", base64(cert.getEncoded()));
            } catch (CertificateEncodingException e) {
                throw new EDoc2Exception("bad certificate: " + e.getMessage(), EDoc2Exception.INVALID_STATE, e);
            }
        }
    }

    /** DER OCSP responses and CRLs; either list may be null or empty. */
    public void setRevocationValues(List<byte[]> ocspResponses, List<byte[]> crls) {
        Element values = Xades.add(replace("RevocationValues"), Xades.XADES, "xades:RevocationValues");
        if (crls != null && !crls.isEmpty()) {
            Element crlValues = Xades.add(values, Xades.XADES, "xades:CRLValues");
            for (byte[] crl : crls) {
                Xades.add(crlValues, Xades.XADES, "xades:EncapsulatedCRLValue", base64(crl));
            }
        }
        if (ocspResponses != null && !ocspResponses.isEmpty()) {
            Element ocspValues = Xades.add(values, Xades.XADES, "xades:OCSPValues");
            for (byte[] ocsp : ocspResponses) {
                Xades.add(ocspValues, Xades.XADES, "xades:EncapsulatedOCSPValue", base64(ocsp));
            }
        }
    }

    /** Removes the unsigned signature properties with this name; returns their parent. */
    private Element replace(String local) {
        new EDoc2BasicSignature(sig).signatureValueElement();
        Element usp = sig.unsignedSignatureProperties(true);
        for (Element e : Xades.children(usp, Xades.XADES, local)) {
            usp.removeChild(e);
        }
        return usp;
    }

    private static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
