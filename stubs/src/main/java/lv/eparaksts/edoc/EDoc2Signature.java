/*
 * Stand-in for the signing library's eDoc 2.0 signature, written for this project from its callers:
 * one XAdES ds:Signature of the container, read from its META-INF/signatures*.xml or being built.
 */
package lv.eparaksts.edoc;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.w3c.dom.Element;

import lv.eparaksts.validation.SignatureProfile;

public class EDoc2Signature {

    final EDoc2 owner;
    final EDoc2.SignatureFile file;
    private final String id;
    /** The ds:Signature element; null for a new signature until its signable bytes are made. */
    private Element element;

    // what a new signature is built from
    final String signatureMethodUri;
    X509Certificate signingCertificate;
    SignatureProductionPlace productionPlace;
    List<String> claimedRoles;

    EDoc2Signature(EDoc2 owner, EDoc2.SignatureFile file, Element element) {
        this.owner = owner;
        this.file = file;
        this.element = element;
        this.id = element.getAttribute("Id");
        Element method = Xades.path(element, Xades.DS, "SignedInfo", Xades.DS, "SignatureMethod");
        this.signatureMethodUri = method != null ? method.getAttribute("Algorithm") : null;
    }

    EDoc2Signature(EDoc2 owner, EDoc2.SignatureFile file, String id, String signatureMethodUri) {
        this.owner = owner;
        this.file = file;
        this.id = id;
        this.signatureMethodUri = signatureMethodUri;
    }

    Element element() {
        return element;
    }

    void setElement(Element element) {
        this.element = element;
    }

    public String getId() {
        return id;
    }

    public EDoc2BasicSignature basicSignature() {
        return new EDoc2BasicSignature(this);
    }

    /**
     * BASIC_SIGNATURE when the signature has no signature time-stamp; null otherwise (no other
     * profile is known to the validation classes).
     */
    public SignatureProfile getProfile() {
        return getSignatureTimestamps().isEmpty() ? SignatureProfile.BASIC_SIGNATURE : null;
    }

    public List<String> getSignerClaimedRoles() {
        if (element == null) {
            return claimedRoles;
        }
        Element role = child(signedSignatureProperties(), "SignerRoleV2", "SignerRole");
        Element claimed = role != null ? Xades.child(role, Xades.XADES, "ClaimedRoles") : null;
        if (claimed == null) {
            return null;
        }
        List<String> roles = new ArrayList<>();
        for (Element e : Xades.children(claimed, Xades.XADES, "ClaimedRole")) {
            roles.add(Xades.text(e));
        }
        return roles;
    }

    public SignatureProductionPlace getSignatureProductionPlace() {
        if (element == null) {
            return productionPlace;
        }
        Element e = child(signedSignatureProperties(), "SignatureProductionPlaceV2", "SignatureProductionPlace");
        if (e == null) {
            return null;
        }
        SignatureProductionPlace place = new SignatureProductionPlace();
        place.city = Xades.text(Xades.child(e, Xades.XADES, "City"));
        place.stateOrProvince = Xades.text(Xades.child(e, Xades.XADES, "StateOrProvince"));
        place.postalCode = Xades.text(Xades.child(e, Xades.XADES, "PostalCode"));
        place.countryName = Xades.text(Xades.child(e, Xades.XADES, "CountryName"));
        return place;
    }

    /** The signing time claimed in the signed properties, or null. */
    public Date getClaimedSigningTime() {
        String time = Xades.text(child(signedSignatureProperties(), "SigningTime", null));
        if (time == null) {
            return null;
        }
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(time).toGregorianCalendar().getTime();
        } catch (DatatypeConfigurationException | IllegalArgumentException e) {
            throw new EDoc2Exception("bad signing time in " + id + ": " + time, EDoc2Exception.INVALID_FORMAT, e);
        }
    }

    /** The first certificate of ds:KeyInfo (or the one set for a new signature), or null. */
    public X509Certificate getSigningCertificate() {
        if (element == null) {
            return signingCertificate;
        }
        Element cert = Xades.path(element, Xades.DS, "KeyInfo", Xades.DS, "X509Data", Xades.DS, "X509Certificate");
        return cert != null ? parseCertificate(Xades.text(cert)) : null;
    }

    /** The encapsulated signature time-stamp tokens (DER), in document order. */
    public List<byte[]> getSignatureTimestamps() {
        List<byte[]> list = new ArrayList<>();
        Element usp = unsignedSignatureProperties(false);
        if (usp != null) {
            for (Element ts : Xades.children(usp, Xades.XADES, "SignatureTimeStamp")) {
                for (Element enc : Xades.children(ts, Xades.XADES, "EncapsulatedTimeStamp")) {
                    list.add(decodeBase64(Xades.text(enc)));
                }
            }
        }
        return list;
    }

    // helpers shared with the basic and qualified views

    /** True once the signature has a (non-empty) ds:SignatureValue. */
    boolean hasValue() {
        Element sv = element != null ? Xades.child(element, Xades.DS, "SignatureValue") : null;
        return sv != null && !sv.getTextContent().trim().isEmpty();
    }

    static byte[] decodeBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    X509Certificate parseCertificate(String base64) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(decodeBase64(base64)));
        } catch (CertificateException | IllegalArgumentException e) {
            throw new EDoc2Exception("bad certificate in " + id + ": " + e.getMessage(), EDoc2Exception.INVALID_FORMAT, e);
        }
    }

    Element qualifyingProperties() {
        if (element == null) {
            return null;
        }
        for (Element obj : Xades.children(element, Xades.DS, "Object")) {
            Element qp = Xades.child(obj, Xades.XADES, "QualifyingProperties");
            if (qp != null) {
                return qp;
            }
        }
        return null;
    }

    Element signedProperties() {
        Element qp = qualifyingProperties();
        return qp != null ? Xades.child(qp, Xades.XADES, "SignedProperties") : null;
    }

    Element signedSignatureProperties() {
        Element sp = signedProperties();
        return sp != null ? Xades.child(sp, Xades.XADES, "SignedSignatureProperties") : null;
    }

    /** xades:UnsignedSignatureProperties, made if asked and missing (null if there is no QualifyingProperties). */
    Element unsignedSignatureProperties(boolean create) {
        Element qp = qualifyingProperties();
        if (qp == null) {
            return null;
        }
        Element up = Xades.child(qp, Xades.XADES, "UnsignedProperties");
        if (up == null) {
            if (!create) {
                return null;
            }
            up = Xades.add(qp, Xades.XADES, "xades:UnsignedProperties");
        }
        Element usp = Xades.child(up, Xades.XADES, "UnsignedSignatureProperties");
        if (usp == null && create) {
            usp = Xades.add(up, Xades.XADES, "xades:UnsignedSignatureProperties");
        }
        return usp;
    }

    private static Element child(Element parent, String local, String altLocal) {
        if (parent == null) {
            return null;
        }
        Element e = Xades.child(parent, Xades.XADES, local);
        return e == null && altLocal != null ? Xades.child(parent, Xades.XADES, altLocal) : e;
    }
}
