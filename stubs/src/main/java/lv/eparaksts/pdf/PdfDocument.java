// Stand-in for the eparaksts PDF signing library, written for this project from its callers: a PDF held in a private working file, read with PDFBox (pages, properties, signatures), signed by incremental saves.
package lv.eparaksts.pdf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lv.eparaksts.validation.ValidationPolicy;
import lv.eparaksts.validation.ValidationResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

/**
 * The input is copied to a temporary working file, which every completed signature rewrites.
 * Signatures still being made live only in memory until PdfBasicSignature.complete(). Page
 * geometry is in points with the origin at the top-left corner of the crop box; page rotation is
 * not taken into account.
 */
public class PdfDocument {

    private static final Logger log = LogManager.getLogger(PdfDocument.class);

    static final String DOC_TIMESTAMP_SUBFILTER = "ETSI.RFC3161";

    private final File workingFile;
    private byte[] data;
    private PDDocument pdf;
    private List<PdfSignature> signatures;
    private final List<PdfBasicSignature> pending = new ArrayList<>();

    public PdfDocument(InputStream in) {
        try {
            workingFile = File.createTempFile("pdfdoc", ".pdf");
            workingFile.deleteOnExit();
            Files.copy(in, workingFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new PdfException("Cannot create the working file: " + e.getMessage(), PdfException.FILE_WRITE, e);
        }
        try {
            load();
        } catch (RuntimeException e) {
            workingFile.delete();
            throw e;
        }
    }

    private void load() {
        closePdf();
        try {
            data = Files.readAllBytes(workingFile.toPath());
            pdf = Loader.loadPDF(data);
        } catch (InvalidPasswordException e) {
            throw new PdfException("The PDF is password protected", PdfException.PASSWORD_PROTECTED, e);
        } catch (IOException e) {
            throw new PdfException("Not a readable PDF: " + e.getMessage(), PdfException.BAD_FORMAT, e);
        }
        signatures = readSignatures();
    }

    private List<PdfSignature> readSignatures() {
        List<PdfSignature> result = new ArrayList<>();
        List<PdfSignature> documentTimestamps = new ArrayList<>();
        for (PDSignatureField field : pdf.getSignatureFields()) {
            PDSignature dictionary = field.getSignature();
            if (dictionary == null) {
                continue;
            }
            PdfSignature signature = new PdfSignature(field.getFullyQualifiedName(), dictionary,
                    withoutPadding(dictionary.getContents()));
            if (DOC_TIMESTAMP_SUBFILTER.equals(dictionary.getSubFilter())) {
                documentTimestamps.add(signature);
            } else {
                result.add(signature);
            }
        }
        // A document time-stamp covers a signature when its byte range reaches past the signature's.
        for (PdfSignature signature : result) {
            for (PdfSignature timestamp : documentTimestamps) {
                if (coveredLength(timestamp) > coveredLength(signature)) {
                    signature.setDocumentTimestamp(timestamp.getContents());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * /Contents is zero-padded to its reserved size; this cuts it to the DER object's length (an
     * indefinite length is left as it is).
     */
    static byte[] withoutPadding(byte[] contents) {
        if (contents.length < 2 || (contents[1] & 0xFF) == 0x80) {
            return contents;
        }
        int first = contents[1] & 0xFF;
        long length = first;
        int header = 2;
        if (first > 0x80) {
            int count = first & 0x7F;
            length = 0;
            for (int i = 0; i < count && header < contents.length; i++) {
                length = (length << 8) | (contents[header++] & 0xFF);
            }
        }
        long total = header + length;
        return total < contents.length ? Arrays.copyOf(contents, (int) total) : contents;
    }

    static long coveredLength(PdfSignature signature) {
        int[] range = signature.getByteRange();
        return range != null && range.length == 4 ? (long) range[2] + range[3] : 0;
    }

    public File getWorkingFile() {
        return workingFile;
    }

    public String getVersion() {
        return String.valueOf(pdf.getVersion());
    }

    public PdfDocumentProperties getProperties() {
        return new PdfDocumentProperties(pdf.getDocumentInformation());
    }

    public int getPageCount() {
        return pdf.getNumberOfPages();
    }

    public List<PdfPageProperties> getPageProperties() {
        List<PdfPageProperties> pages = new ArrayList<>();
        for (int i = 0; i < pdf.getNumberOfPages(); i++) {
            pages.add(getPageProperties(i));
        }
        return pages;
    }

    /**
     * @param pageIndex zero-based page index.
     */
    public PdfPageProperties getPageProperties(int pageIndex) {
        PDPage page = pdf.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        Set<COSDictionary> signatureWidgets = new HashSet<>();
        for (PDSignatureField field : pdf.getSignatureFields()) {
            for (PDAnnotationWidget widget : field.getWidgets()) {
                signatureWidgets.add(widget.getCOSObject());
            }
        }
        List<PdfVisualSignature> visuals = new ArrayList<>();
        try {
            for (PDAnnotation annotation : page.getAnnotations()) {
                PDRectangle rect = annotation.getRectangle();
                if (!signatureWidgets.contains(annotation.getCOSObject()) || rect == null
                        || rect.getWidth() <= 0 || rect.getHeight() <= 0) {
                    continue;
                }
                double x = rect.getLowerLeftX() - box.getLowerLeftX();
                double y = box.getUpperRightY() - rect.getUpperRightY();
                visuals.add(new PdfVisualSignature(pageIndex + 1, x, y, rect.getWidth(), rect.getHeight()));
            }
        } catch (IOException e) {
            throw new PdfException("Unreadable annotations on page " + (pageIndex + 1), PdfException.BAD_FORMAT, e);
        }
        return new PdfPageProperties(pageIndex + 1, box.getWidth(), box.getHeight(), visuals);
    }

    public int getSignatureCount() {
        return getSignatures().size();
    }

    /**
     * @return the embedded signatures (without document time-stamps), then those being made.
     */
    public List<PdfSignature> getSignatures() {
        List<PdfSignature> all = new ArrayList<>(signatures);
        for (PdfBasicSignature signature : pending) {
            all.add(new PdfSignature(signature));
        }
        return all;
    }

    /**
     * Starts a new signature. Parameter "signatureMethodOID": 1.2.840.113549.1.1.11 (RSA SHA-256),
     * 1.2.840.113549.1.1.5 (RSA SHA-1) or 1.2.840.10045.4.3.2 (ECDSA SHA-256).
     */
    public PdfBasicSignature addSignature(Map<String, Object> parameters) {
        if (pdf.isEncrypted()) {
            throw new PdfException("Signing encrypted PDF files is not supported", PdfException.ENCRYPTED);
        }
        Object oid = parameters != null ? parameters.get("signatureMethodOID") : null;
        PdfBasicSignature signature = new PdfBasicSignature(this, newSignatureId(), String.valueOf(oid));
        pending.add(signature);
        return signature;
    }

    private String newSignatureId() {
        Set<String> used = new HashSet<>();
        for (PdfSignature signature : getSignatures()) {
            used.add(signature.getId());
        }
        for (PDSignatureField field : pdf.getSignatureFields()) {
            used.add(field.getFullyQualifiedName());
        }
        int n = 1;
        while (used.contains("Signature" + n)) {
            n++;
        }
        return "Signature" + n;
    }

    /**
     * Drops a signature being made, or takes a completed one out again by restoring the file as it
     * was before it. Null is ignored.
     */
    public void removeSignature(PdfBasicSignature signature) {
        if (signature == null) {
            return;
        }
        if (pending.remove(signature)) {
            signature.discard();
            return;
        }
        byte[] before = signature.getOriginalData();
        if (before != null) {
            replaceData(before);
        }
    }

    /**
     * The unsigned data a new signature is made on.
     */
    byte[] getData() {
        return data;
    }

    /**
     * Stores a completed signature's output as the new working file.
     */
    void signatureCompleted(PdfBasicSignature signature, byte[] signed) {
        pending.remove(signature);
        replaceData(signed);
    }

    private void replaceData(byte[] newData) {
        try {
            Files.write(workingFile.toPath(), newData);
        } catch (IOException e) {
            throw new PdfException("Cannot write the working file: " + e.getMessage(), PdfException.FILE_WRITE, e);
        }
        load();
    }

    public void writeTo(File file) {
        try {
            Files.copy(workingFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new PdfException("Cannot write " + file + ": " + e.getMessage(), PdfException.FILE_WRITE, e);
        }
    }

    public void writeTo(OutputStream out) {
        try {
            Files.copy(workingFile.toPath(), out);
        } catch (IOException e) {
            throw new PdfException("Cannot write the document: " + e.getMessage(), PdfException.FILE_WRITE, e);
        }
    }

    public ValidationResult validate(ValidationPolicy policy) {
        return new PdfValidator(this, signatures, data).validate(policy);
    }

    public void close() {
        for (PdfBasicSignature signature : pending) {
            signature.discard();
        }
        pending.clear();
        closePdf();
        if (!workingFile.delete()) {
            log.debug("working file not deleted: " + workingFile);
        }
    }

    private void closePdf() {
        if (pdf != null) {
            try {
                pdf.close();
            } catch (IOException e) {
                log.warn(e.getMessage(), e);
            }
            pdf = null;
        }
    }
}
