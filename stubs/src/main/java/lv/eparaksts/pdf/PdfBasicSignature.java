// Stand-in for the eparaksts PDF signing library, written for this project from its callers: a PAdES signature being made: prepared with PDFBox external signing, its CMS built with BouncyCastle.
package lv.eparaksts.pdf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1EncodableVector;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Encoding;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Integer;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1ObjectIdentifier;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Primitive;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Sequence;
import lv.eparaksts.org.bouncycastle.v170.asn1.ASN1Set;
import lv.eparaksts.org.bouncycastle.v170.asn1.DERNull;
import lv.eparaksts.org.bouncycastle.v170.asn1.DEROctetString;
import lv.eparaksts.org.bouncycastle.v170.asn1.DERSequence;
import lv.eparaksts.org.bouncycastle.v170.asn1.DERSet;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.Attribute;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.CMSAttributes;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.CMSObjectIdentifiers;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.ContentInfo;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.IssuerAndSerialNumber;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.SignedData;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.SignerIdentifier;
import lv.eparaksts.org.bouncycastle.v170.asn1.cms.SignerInfo;
import lv.eparaksts.org.bouncycastle.v170.asn1.ess.ESSCertIDv2;
import lv.eparaksts.org.bouncycastle.v170.asn1.ess.SigningCertificateV2;
import lv.eparaksts.org.bouncycastle.v170.asn1.nist.NISTObjectIdentifiers;
import lv.eparaksts.org.bouncycastle.v170.asn1.oiw.OIWObjectIdentifiers;
import lv.eparaksts.org.bouncycastle.v170.asn1.pkcs.PKCSObjectIdentifiers;
import lv.eparaksts.org.bouncycastle.v170.asn1.x500.X500Name;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.AlgorithmIdentifier;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.Certificate;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.GeneralName;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.GeneralNames;
import lv.eparaksts.org.bouncycastle.v170.asn1.x509.IssuerSerial;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * Two steps: getSignableBytes() prepares the signed revision (signature dictionary, optional
 * widget, placeholder) and returns the DER signed attributes (content type, message digest of the
 * byte range, signing certificate v2); setSignatureValue + complete() embed the CMS. complete()
 * before a value is set does nothing, so the signature stays open for a value given later.
 */
public class PdfBasicSignature {

    private static final Logger log = LogManager.getLogger(PdfBasicSignature.class);

    /** Room for the CMS with a time-stamp token and a few certificates. */
    private static final int SIGNATURE_SIZE = 32768;

    private final PdfDocument document;
    private final String id;
    private final ASN1ObjectIdentifier signatureMethod;
    private final ASN1ObjectIdentifier digestMethod;
    private final String jcaAlgorithm;
    private final String digestAlgorithm;
    private final Calendar signingTime = Calendar.getInstance();
    private X509Certificate signingCertificate;
    private String reason;
    private String location;
    private PdfVisualSignature visualSignature;

    private byte[] preparedOn;
    private PDDocument prepared;
    private SignatureOptions options;
    private ByteArrayOutputStream output;
    private ExternalSigningSupport external;
    private ASN1Set signedAttributes;
    private byte[] signatureValue;
    private PdfQualifiedSignature qualified;
    private byte[] originalData;

    PdfBasicSignature(PdfDocument document, String id, String signatureMethodOID) {
        this.document = document;
        this.id = id;
        switch (signatureMethodOID) {
        case "1.2.840.113549.1.1.11":
            jcaAlgorithm = "SHA256withRSA";
            digestAlgorithm = "SHA-256";
            digestMethod = NISTObjectIdentifiers.id_sha256;
            break;
        case "1.2.840.113549.1.1.5":
            jcaAlgorithm = "SHA1withRSA";
            digestAlgorithm = "SHA-1";
            digestMethod = OIWObjectIdentifiers.idSHA1;
            break;
        case "1.2.840.10045.4.3.2":
            jcaAlgorithm = "SHA256withECDSA";
            digestAlgorithm = "SHA-256";
            digestMethod = NISTObjectIdentifiers.id_sha256;
            break;
        default:
            throw new IllegalArgumentException("Unsupported signatureMethodOID: " + signatureMethodOID);
        }
        signatureMethod = new ASN1ObjectIdentifier(signatureMethodOID);
    }

    public String getId() {
        return id;
    }

    public X509Certificate getSigningCertificate() {
        return signingCertificate;
    }

    public void setSigningCertificate(X509Certificate signingCertificate) {
        checkNotPrepared();
        this.signingCertificate = signingCertificate;
    }

    String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        checkNotPrepared();
        this.reason = reason;
    }

    String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        checkNotPrepared();
        this.location = location;
    }

    public void setVisualSignature(PdfVisualSignature visualSignature) {
        checkNotPrepared();
        this.visualSignature = visualSignature;
    }

    Date getSigningTime() {
        return signingTime.getTime();
    }

    /**
     * @return JCA name of the signature algorithm, e.g. "SHA256withRSA".
     */
    public String getSignatureMethodAlgorithm() {
        return jcaAlgorithm;
    }

    private void checkNotPrepared() {
        if (prepared != null) {
            throw new IllegalStateException("Signature " + id + " is already prepared");
        }
    }

    /**
     * @return the DER encoding of the CMS signed attributes, the bytes the signer signs.
     */
    public byte[] getSignableBytes() {
        if (signedAttributes == null) {
            prepare();
        }
        try {
            return signedAttributes.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void prepare() {
        if (signingCertificate == null) {
            throw new IllegalStateException("No signing certificate set for " + id);
        }
        try {
            preparedOn = document.getData();
            prepared = Loader.loadPDF(preparedOn);
            PDSignature dictionary = new PDSignature();
            dictionary.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            dictionary.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            dictionary.setName(commonName(signingCertificate));
            dictionary.setReason(reason);
            dictionary.setLocation(location);
            dictionary.setSignDate(signingTime);
            options = new SignatureOptions();
            options.setPreferredSignatureSize(SIGNATURE_SIZE);
            if (visualSignature != null) {
                int pageIndex = pageIndex(prepared, visualSignature.getPageNumber());
                options.setPage(pageIndex);
                options.setVisualSignature(appearanceTemplate(prepared.getPage(pageIndex)));
            }
            prepared.addSignature(dictionary, options);
            for (PDSignatureField field : prepared.getSignatureFields()) {
                if (field.getSignature() != null && field.getSignature().getCOSObject() == dictionary.getCOSObject()) {
                    field.setPartialName(id);
                    field.getCOSObject().setNeedToBeUpdated(true);
                }
            }
            output = new ByteArrayOutputStream();
            external = prepared.saveIncrementalForExternalSigning(output);
            byte[] digest;
            try (InputStream content = external.getContent()) {
                MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
                digest = md.digest(content.readAllBytes());
            }
            signedAttributes = signedAttributes(digest);
        } catch (IOException | NoSuchAlgorithmException | CertificateEncodingException e) {
            discard();
            throw new PdfException("Cannot prepare signature " + id + ": " + e.getMessage(), PdfException.BAD_FORMAT, e);
        }
    }

    private static int pageIndex(PDDocument pdf, int pageNumber) {
        int count = pdf.getNumberOfPages();
        if (pageNumber == -1 || pageNumber > count) {
            return count - 1;
        }
        return Math.max(pageNumber, 1) - 1;
    }

    private ASN1Set signedAttributes(byte[] digest) throws CertificateEncodingException, NoSuchAlgorithmException {
        byte[] certificate = signingCertificate.getEncoded();
        byte[] certificateHash = MessageDigest.getInstance("SHA-256").digest(certificate);
        IssuerSerial issuerSerial = new IssuerSerial(
                new GeneralNames(new GeneralName(X500Name.getInstance(signingCertificate.getIssuerX500Principal().getEncoded()))),
                new ASN1Integer(signingCertificate.getSerialNumber()));
        ASN1EncodableVector attributes = new ASN1EncodableVector();
        attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
        attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(digest))));
        attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(
                new SigningCertificateV2(new ESSCertIDv2[] { new ESSCertIDv2(certificateHash, issuerSerial) }))));
        return new DERSet(attributes);
    }

    /**
     * A one-page document holding only the signature widget and its appearance, in PDFBox's
     * visual-signature template form. The box is given from the page's top-left corner.
     */
    private InputStream appearanceTemplate(PDPage page) throws IOException {
        PDRectangle box = page.getCropBox();
        float width = (float) visualSignature.getWidth();
        float height = (float) visualSignature.getHeight();
        float x = box.getLowerLeftX() + (float) visualSignature.getX();
        float y = box.getUpperRightY() - (float) visualSignature.getY() - height;
        try (PDDocument template = new PDDocument()) {
            PDPage templatePage = new PDPage(page.getMediaBox());
            template.addPage(templatePage);
            PDAcroForm form = new PDAcroForm(template);
            template.getDocumentCatalog().setAcroForm(form);
            PDSignatureField field = new PDSignatureField(form);
            PDAnnotationWidget widget = field.getWidgets().get(0);
            form.setSignaturesExist(true);
            form.setAppendOnly(true);
            form.getCOSObject().setDirect(true);
            form.getFields().add(field);
            widget.setRectangle(new PDRectangle(x, y, width, height));

            PDFormXObject appearanceForm = new PDFormXObject(new PDStream(template));
            appearanceForm.setResources(new PDResources());
            appearanceForm.setFormType(1);
            appearanceForm.setBBox(new PDRectangle(width, height));
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            appearance.getCOSObject().setDirect(true);
            PDAppearanceStream stream = new PDAppearanceStream(appearanceForm.getCOSObject());
            appearance.setNormalAppearance(stream);
            widget.setAppearance(appearance);
            try (PDPageContentStream content = new PDPageContentStream(template, stream)) {
                drawAppearance(template, content, width, height);
            }
            templatePage.getAnnotations().add(widget);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            template.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /**
     * The image, scaled into the box keeping its proportions and centred; without an image a
     * frame with the signer's name and the signing date.
     */
    private void drawAppearance(PDDocument template, PDPageContentStream content, float width, float height)
            throws IOException {
        BufferedImage image = visualSignature.getImage();
        if (image != null) {
            PDImageXObject xobject = LosslessFactory.createFromImage(template, image);
            float scale = Math.min(width / image.getWidth(), height / image.getHeight());
            float w = image.getWidth() * scale;
            float h = image.getHeight() * scale;
            content.drawImage(xobject, (width - w) / 2, (height - h) / 2, w, h);
            return;
        }
        content.setLineWidth(1);
        content.addRect(1, 1, width - 2, height - 2);
        content.stroke();
        PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        float size = Math.max(4, Math.min(10, height / 4));
        content.beginText();
        content.setFont(font, size);
        content.newLineAtOffset(4, height - 4 - size);
        content.showText(plain(commonName(signingCertificate)));
        content.newLineAtOffset(0, -size * 1.4f);
        content.showText(String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM", signingTime));
        content.endText();
    }

    /**
     * Letters without their accents and other characters the standard font cannot show dropped.
     */
    private static String plain(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return decomposed.replaceAll("[^\\x20-\\x7E]", "");
    }

    static String commonName(X509Certificate certificate) {
        String name = certificate.getSubjectX500Principal().getName();
        for (String part : name.split("(?<!\\\\),")) {
            if (part.startsWith("CN=")) {
                return part.substring(3).replace("\\", "");
            }
        }
        return name;
    }

    /**
     * ECDSA values given as r||s are stored in DER form, as CMS wants them.
     */
    public void setSignatureValue(byte[] signatureValue) {
        if (signedAttributes == null) {
            throw new IllegalStateException("Signature " + id + " is not prepared; call getSignableBytes first");
        }
        if (jcaAlgorithm.endsWith("ECDSA") && !isDerSequence(signatureValue)) {
            int half = signatureValue.length / 2;
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signatureValue, 0, half))));
            v.add(new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signatureValue, half, signatureValue.length))));
            try {
                signatureValue = new DERSequence(v).getEncoded(ASN1Encoding.DER);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        this.signatureValue = signatureValue.clone();
    }

    private static boolean isDerSequence(byte[] value) {
        try {
            return ASN1Primitive.fromByteArray(value) instanceof ASN1Sequence;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    byte[] getSignatureValue() {
        return signatureValue;
    }

    public PdfQualifiedSignature qualifiedSignature() {
        if (signatureValue == null) {
            throw new IllegalStateException("Signature " + id + " has no value yet");
        }
        if (qualified == null) {
            qualified = new PdfQualifiedSignature(this);
        }
        return qualified;
    }

    /**
     * Embeds the CMS (and, when validation data was given, a DSS in a further revision) into the
     * document. Without a signature value it does nothing.
     */
    public void complete() {
        if (signatureValue == null) {
            log.debug("complete: " + id + " has no value yet");
            return;
        }
        if (document.getData() != preparedOn) {
            throw new IllegalStateException("The document changed since signature " + id + " was prepared");
        }
        try {
            external.setSignature(cms());
            byte[] signed = output.toByteArray();
            discard();
            if (qualified != null && qualified.hasValidationData()) {
                signed = qualified.addDss(signed);
            }
            originalData = preparedOn;
            document.signatureCompleted(this, signed);
        } catch (IOException | CertificateEncodingException e) {
            throw new PdfException("Cannot complete signature " + id + ": " + e.getMessage(), PdfException.BAD_FORMAT, e);
        }
    }

    private byte[] cms() throws IOException, CertificateEncodingException {
        Certificate certificate = Certificate.getInstance(signingCertificate.getEncoded());
        AlgorithmIdentifier digest = new AlgorithmIdentifier(digestMethod, DERNull.INSTANCE);
        AlgorithmIdentifier signature = jcaAlgorithm.endsWith("ECDSA")
                ? new AlgorithmIdentifier(signatureMethod)
                : new AlgorithmIdentifier(signatureMethod, DERNull.INSTANCE);
        ASN1Set unsigned = null;
        if (qualified != null && qualified.getSignatureTimestamp() != null) {
            ContentInfo token = ContentInfo.getInstance(ASN1Primitive.fromByteArray(qualified.getSignatureTimestamp()));
            unsigned = new DERSet(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(token)));
        }
        SignerInfo signerInfo = new SignerInfo(
                new SignerIdentifier(new IssuerAndSerialNumber(certificate.getIssuer(), certificate.getSerialNumber().getValue())),
                digest, signedAttributes, signature, new DEROctetString(signatureValue), unsigned);
        SignedData signedData = new SignedData(new DERSet(digest), new ContentInfo(CMSObjectIdentifiers.data, null),
                new DERSet(certificate), null, new DERSet(signerInfo));
        return new ContentInfo(CMSObjectIdentifiers.signedData, signedData).getEncoded(ASN1Encoding.DER);
    }

    /**
     * The document before this signature, once it is complete (used to take it out again).
     */
    byte[] getOriginalData() {
        return originalData;
    }

    void discard() {
        try {
            if (prepared != null) {
                prepared.close();
            }
            if (options != null) {
                options.close();
            }
        } catch (IOException e) {
            log.warn(e.getMessage(), e);
        }
        prepared = null;
        options = null;
    }
}
