// Stand-in for the eparaksts PDF signing library, written for this project from its callers: one signature of the document (embedded, or still being made), read with PDFBox and BouncyCastle CMS.
package lv.eparaksts.pdf;

import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import lv.eparaksts.org.bouncycastle.v170.asn1.cms.Attribute;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.AttributeTable;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.CMSAttributes;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.Time;
import lv.eparaksts.org.bouncycastle.v170.asn1.pkcs.PKCSObjectIdentifiers;
import lv.eparaksts.org.bouncycastle.v170.cert.X509CertificateHolder;
import lv.eparaksts.org.bouncycastle.v170.cert.jcajce.JcaX509CertificateConverter;
import lv.eparaksts.org.bouncycastle.v170.cms.CMSSignedData;
import lv.eparaksts.org.bouncycastle.v170.cms.SignerInformation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * An embedded signature keeps its dictionary values and its CMS; a signature still being made
 * (see PdfDocument.addSignature) answers from its PdfBasicSignature.
 */
public class PdfSignature {

    private static final Logger log = LogManager.getLogger(PdfSignature.class);

    private final String id;
    private final PdfBasicSignature pending;
    private String subFilter;
    private int[] byteRange;
    private byte[] contents;
    private String reason;
    private String location;
    private Date signDate;
    private CMSSignedData cms;
    private SignerInformation signer;
    private X509Certificate signingCertificate;
    private byte[] documentTimestamp;

    PdfSignature(String id, PDSignature dictionary, byte[] contents) {
        this.id = id;
        this.pending = null;
        this.subFilter = dictionary.getSubFilter();
        this.byteRange = dictionary.getByteRange();
        this.contents = contents;
        this.reason = dictionary.getReason();
        this.location = dictionary.getLocation();
        Calendar calendar = dictionary.getSignDate();
        this.signDate = calendar != null ? calendar.getTime() : null;
        try {
            cms = new CMSSignedData(contents);
            signer = cms.getSignerInfos().getSigners().iterator().next();
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> matches = cms.getCertificates().getMatches(signer.getSID());
            if (!matches.isEmpty()) {
                signingCertificate = new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
            }
        } catch (Exception e) {
            // An unreadable CMS leaves the certificate empty; validation reports it.
            log.warn("Signature " + id + " has no readable CMS: " + e.getMessage());
        }
    }

    PdfSignature(PdfBasicSignature pending) {
        this.id = pending.getId();
        this.pending = pending;
    }

    public String getId() {
        return id;
    }

    public X509Certificate getSigningCertificate() {
        return pending != null ? pending.getSigningCertificate() : signingCertificate;
    }

    /**
     * The signing-time attribute of the CMS if present, else the time in the signature dictionary.
     */
    public Date getClaimedSigningTime() {
        if (pending != null) {
            return pending.getSigningTime();
        }
        if (signer != null && signer.getSignedAttributes() != null) {
            Attribute attribute = signer.getSignedAttributes().get(CMSAttributes.signingTime);
            if (attribute != null) {
                return Time.getInstance(attribute.getAttrValues().getObjectAt(0)).getDate();
            }
        }
        return signDate;
    }

    public String getReason() {
        return pending != null ? pending.getReason() : reason;
    }

    public String getLocation() {
        return pending != null ? pending.getLocation() : location;
    }

    /**
     * @return the encoded time-stamp token over this signature's value, or null.
     */
    public byte[] getSignatureTimestamp() {
        if (signer == null) {
            return null;
        }
        AttributeTable unsigned = signer.getUnsignedAttributes();
        Attribute attribute = unsigned != null ? unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken) : null;
        if (attribute == null) {
            return null;
        }
        try {
            return attribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded();
        } catch (java.io.IOException e) {
            throw new PdfException("Unreadable signature time-stamp in " + id, PdfException.BAD_FORMAT, e);
        }
    }

    /**
     * @return the encoded token of the first document time-stamp added after this signature, or null.
     */
    public byte[] getDocumentTimestamp() {
        return documentTimestamp;
    }

    /**
     * @return the signature being made under this id.
     * @throws IllegalStateException when the signature is already embedded in the document.
     */
    public PdfBasicSignature basicSignature() {
        if (pending == null) {
            throw new IllegalStateException("Signature " + id + " is already complete");
        }
        return pending;
    }

    boolean isPending() {
        return pending != null;
    }

    String getSubFilter() {
        return subFilter;
    }

    int[] getByteRange() {
        return byteRange;
    }

    byte[] getContents() {
        return contents;
    }

    CMSSignedData getCms() {
        return cms;
    }

    SignerInformation getSigner() {
        return signer;
    }

    void setDocumentTimestamp(byte[] documentTimestamp) {
        this.documentTimestamp = documentTimestamp;
    }
}
