/*
 * Stand-in for the signing library's two-step XAdES signing, written for this project from its callers:
 * builds the ds:Signature (data file references, signed properties), gives the canonical SignedInfo to sign, takes the value.
 */
package lv.eparaksts.edoc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import lv.eparaksts.util.XmlDocument;

public class EDoc2BasicSignature {

    private final EDoc2Signature sig;

    EDoc2BasicSignature(EDoc2Signature sig) {
        this.sig = sig;
    }

    public String getId() {
        return sig.getId();
    }

    public void setSigningCertificate(X509Certificate certificate) {
        checkNotBuilt();
        sig.signingCertificate = certificate;
    }

    public void setSignatureProductionPlace(SignatureProductionPlace place) {
        checkNotBuilt();
        sig.productionPlace = place;
    }

    public void setSignerClaimedRoles(List<String> roles) {
        checkNotBuilt();
        sig.claimedRoles = roles;
    }

    private void checkNotBuilt() {
        if (sig.element() != null) {
            throw new EDoc2Exception("signature " + getId() + " is already built", EDoc2Exception.INVALID_STATE);
        }
    }

    /** The JCA name of the signature method, e.g. "SHA256withRSA". */
    public String getSignatureMethodAlgorithm() {
        String alg = Xades.jcaSignatureAlgorithm(sig.signatureMethodUri);
        if (alg == null) {
            throw new EDoc2Exception("unsupported signature method: " + sig.signatureMethodUri,
                    EDoc2Exception.INVALID_FORMAT);
        }
        return alg;
    }

    /**
     * The exclusive canonical form of ds:SignedInfo, the bytes the signature value is made over.
     * The first call builds the signature; its signed content cannot change afterwards.
     */
    public byte[] getSignableBytes() {
        if (sig.element() == null) {
            build();
        }
        return Xades.canonicalize(Xades.child(sig.element(), Xades.DS, "SignedInfo"));
    }

    /** Takes the signature value; a DER-encoded ECDSA value is turned into the XML-DSig form r||s. */
    public void setSignatureValue(byte[] value) {
        Element sv = signatureValueElement();
        byte[] v = value;
        X509Certificate cert = sig.getSigningCertificate();
        if (sig.signatureMethodUri.contains("ecdsa") && v.length > 0 && v[0] == 0x30
                && cert != null && cert.getPublicKey() instanceof ECPublicKey) {
            int fieldBits = ((ECPublicKey) cert.getPublicKey()).getParams().getCurve().getField().getFieldSize();
            v = Xades.ecdsaDerToPlain(v, (fieldBits + 7) / 8);
        }
        sv.setTextContent(Base64.getEncoder().encodeToString(v));
    }

    public EDoc2QualifiedSignature qualifiedSignature() {
        return new EDoc2QualifiedSignature(sig);
    }

    /** Writes the signature's current state into its META-INF/signatures*.xml. */
    public void complete() {
        if (sig.element() == null) {
            throw new EDoc2Exception("signature " + getId() + " has no signable bytes yet", EDoc2Exception.INVALID_STATE);
        }
        sig.file.bytes = XmlDocument.nodeToByteArray(sig.file.doc);
    }

    Element signatureValueElement() {
        Element sv = sig.element() != null ? Xades.child(sig.element(), Xades.DS, "SignatureValue") : null;
        if (sv == null) {
            throw new EDoc2Exception("signature " + getId() + " has no signable bytes yet", EDoc2Exception.INVALID_STATE);
        }
        return sv;
    }

    private void build() {
        X509Certificate cert = sig.signingCertificate;
        if (cert == null) {
            throw new EDoc2Exception("no signing certificate for " + getId(), EDoc2Exception.INVALID_STATE);
        }
        List<DataObject> data = sig.owner.dataObjects();
        if (data.isEmpty()) {
            throw new EDoc2Exception("the container has no data files to sign", EDoc2Exception.INVALID_STATE);
        }
        String id = getId();
        Document doc = XmlDocument.newDocument();
        Element root = doc.createElementNS(Xades.ASIC, "asic:XAdESSignatures");
        root.setAttributeNS(Xades.XMLNS, "xmlns:asic", Xades.ASIC);
        root.setAttributeNS(Xades.XMLNS, "xmlns:ds", Xades.DS);
        root.setAttributeNS(Xades.XMLNS, "xmlns:xades", Xades.XADES);
        doc.appendChild(root);

        Element signature = Xades.add(root, Xades.DS, "ds:Signature");
        setId(signature, id);
        Element signedInfo = Xades.add(signature, Xades.DS, "ds:SignedInfo");
        Xades.add(signedInfo, Xades.DS, "ds:CanonicalizationMethod").setAttribute("Algorithm", Xades.EXC_C14N);
        Xades.add(signedInfo, Xades.DS, "ds:SignatureMethod").setAttribute("Algorithm", sig.signatureMethodUri);
        for (int i = 0; i < data.size(); i++) {
            Element ref = Xades.add(signedInfo, Xades.DS, "ds:Reference");
            ref.setAttribute("Id", id + "-ref-" + i);
            ref.setAttribute("URI", Xades.encodeUri(data.get(i).getName()));
            addDigest(ref, digestFile(data.get(i)));
        }
        Element spRef = Xades.add(signedInfo, Xades.DS, "ds:Reference");
        spRef.setAttribute("Id", id + "-ref-sp");
        spRef.setAttribute("Type", Xades.SIGNED_PROPERTIES_TYPE);
        spRef.setAttribute("URI", "#" + id + "-SignedProperties");
        Element transforms = Xades.add(spRef, Xades.DS, "ds:Transforms");
        Xades.add(transforms, Xades.DS, "ds:Transform").setAttribute("Algorithm", Xades.EXC_C14N);

        setId(Xades.add(signature, Xades.DS, "ds:SignatureValue"), id + "-SIG");
        Element x509Data = Xades.add(Xades.add(signature, Xades.DS, "ds:KeyInfo"), Xades.DS, "ds:X509Data");
        byte[] certBytes;
        try {
            certBytes = cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new EDoc2Exception("bad signing certificate: " + e.getMessage(), EDoc2Exception.INVALID_STATE, e);
        }
        Xades.add(x509Data, Xades.DS, "ds:X509Certificate", Base64.getEncoder().encodeToString(certBytes));

        Element qp = Xades.add(Xades.add(signature, Xades.DS, "ds:Object"), Xades.XADES, "xades:QualifyingProperties");
        qp.setAttribute("Target", "#" + id);
        Element sp = Xades.add(qp, Xades.XADES, "xades:SignedProperties");
        setId(sp, id + "-SignedProperties");
        Element ssp = Xades.add(sp, Xades.XADES, "xades:SignedSignatureProperties");
        Xades.add(ssp, Xades.XADES, "xades:SigningTime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        Element certDigest = Xades.add(Xades.add(Xades.add(ssp, Xades.XADES, "xades:SigningCertificateV2"),
                Xades.XADES, "xades:Cert"), Xades.XADES, "xades:CertDigest");
        addDigest(certDigest, sha256().digest(certBytes));
        SignatureProductionPlace place = sig.productionPlace;
        if (place != null) {
            Element pp = Xades.add(ssp, Xades.XADES, "xades:SignatureProductionPlaceV2");
            addText(pp, "xades:City", place.city);
            addText(pp, "xades:StateOrProvince", place.stateOrProvince);
            addText(pp, "xades:PostalCode", place.postalCode);
            addText(pp, "xades:CountryName", place.countryName);
        }
        if (sig.claimedRoles != null && !sig.claimedRoles.isEmpty()) {
            Element roles = Xades.add(Xades.add(ssp, Xades.XADES, "xades:SignerRoleV2"), Xades.XADES, "xades:ClaimedRoles");
            for (String role : sig.claimedRoles) {
                Xades.add(roles, Xades.XADES, "xades:ClaimedRole", role);
            }
        }
        Element sdop = Xades.add(sp, Xades.XADES, "xades:SignedDataObjectProperties");
        for (int i = 0; i < data.size(); i++) {
            Element format = Xades.add(sdop, Xades.XADES, "xades:DataObjectFormat");
            format.setAttribute("ObjectReference", "#" + id + "-ref-" + i);
            Xades.add(format, Xades.XADES, "xades:MimeType", data.get(i).getMediaType());
        }

        addDigest(spRef, sha256().digest(Xades.canonicalize(sp)));
        sig.file.doc = doc;
        sig.setElement(signature);
    }

    private static void setId(Element e, String id) {
        e.setAttribute("Id", id);
        e.setIdAttribute("Id", true);
    }

    private static void addText(Element parent, String qname, String text) {
        if (text != null && !text.trim().isEmpty()) {
            Xades.add(parent, Xades.XADES, qname, text.trim());
        }
    }

    private static void addDigest(Element parent, byte[] digest) {
        Xades.add(parent, Xades.DS, "ds:DigestMethod").setAttribute("Algorithm", Xades.SHA256_URI);
        Xades.add(parent, Xades.DS, "ds:DigestValue", Base64.getEncoder().encodeToString(digest));
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digestFile(DataObject obj) {
        MessageDigest md = sha256();
        try (InputStream in = new DigestInputStream(Files.newInputStream(obj.getFile().toPath()), md)) {
            in.transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            throw new EDoc2Exception("cannot read " + obj.getName() + ": " + e.getMessage(), EDoc2Exception.INVALID_STATE, e);
        }
        return md.digest();
    }
}
