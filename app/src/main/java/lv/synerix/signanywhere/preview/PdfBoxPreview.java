/*
 * Produces page images for PDFs after hiding parts of their signature appearances. The constructor
 * loads the file, then rewrites each signature field's appearance resources in memory, putting an
 * empty form in place of the n1, n3 and n4 layers. getImage renders from that altered document,
 * and nothing in this class saves it. close releases the PDDocument and nulls it, so no call may
 * follow.
 */
package lv.synerix.signanywhere.preview;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Renders PDF pages with PDFBox.
 */
public class PdfBoxPreview extends PreviewProvider {

    private static final Logger LOG = LogManager.getLogger(PdfBoxPreview.class);
    private PDDocument document;

    private static final String[] extensions = new String[] {
        "pdf"
    };

    public static boolean supports(String fileName) {
        return endsWithAny(fileName, extensions);
    }

    @SneakyThrows
    PdfBoxPreview(File file) {
        LOG.debug("load file: " + file);
        document = Loader.loadPDF(file);
        LOG.debug("loaded");
        // A failure while rewriting signatures is only logged. The preview still opens, with the
        // layers replaced for some fields, for all of them, or for none.
        try {
            processSignatureFields(document);
        }
        catch (Exception e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    /**
     * Replaces the n1, n3 and n4 layers of signature field appearances with empty forms.
     */
    private void processSignatureFields(PDDocument pdDocument) {
        PDAcroForm acroForm = pdDocument.getDocumentCatalog().getAcroForm();
        if (acroForm == null) {
            return;
        }
        for (PDField field : acroForm.getFields()) {
            if (!(field instanceof PDSignatureField)) {
                continue;
            }

            // Only the first widget of each signature field is examined. A field with no widgets
            // throws here, which ends the whole loop through the constructor's catch.
            PDAnnotationWidget widget = field.getWidgets().get(0);
            PDAppearanceDictionary appearance = widget.getAppearance();
            if (appearance == null) {
                continue;
            }

            PDAppearanceEntry normalAppearance = appearance.getNormalAppearance();
            if (normalAppearance == null || !normalAppearance.isStream()) {
                continue;
            }

            PDAppearanceStream appearanceStream = normalAppearance.getAppearanceStream();
            COSDictionary resources = appearanceStream.getResources().getCOSObject();
            // The layers are looked up as named entries of the appearance stream's XObject
            // resource dictionary.
            COSDictionary xObject = (COSDictionary) resources.getDictionaryObject(COSName.XOBJECT);
            if (xObject == null) {
                continue;
            }

            blankAppearances(pdDocument, xObject);

            // A nested FRM form, when present, carries its own XObject resources, and its layers
            // are blanked the same way. If those resources are missing, that step is skipped.
            COSStream frm = (COSStream)xObject.getDictionaryObject(COSName.getPDFName("FRM"));
            if (frm != null) {
                COSDictionary frmObjectResources = (COSDictionary) frm.getDictionaryObject(COSName.RESOURCES);
                if (frmObjectResources != null) {
                    COSDictionary objectResourcesXObject=(COSDictionary) frmObjectResources.getDictionaryObject(COSName.XOBJECT);
                    blankAppearances(pdDocument, objectResourcesXObject);
                }
            }
        }
    }

    /**
     * Builds one empty form XObject per call and stores it under each of n1, n3 and n4 that the
     * dictionary already holds. Absent names are not added, and a null dictionary is ignored.
     */
    private void blankAppearances(PDDocument pdDocument, COSDictionary xObject) {
        if (xObject == null) {
            return;
        }
        COSStream newAP = pdDocument.getDocument().createCOSStream();
        newAP.setItem(COSName.TYPE, COSName.XOBJECT);
        newAP.setItem(COSName.SUBTYPE, COSName.FORM);
        // A zero-size bounding box with no content written makes the form draw nothing.
        newAP.setItem(COSName.BBOX, new PDRectangle(0, 0, 0, 0).getCOSArray());

        String[] appearanceDicitonaryNames = new String[]{"n1","n3","n4"};
        for (String name : appearanceDicitonaryNames) {
            if (xObject.containsKey(COSName.getPDFName(name))) {
                xObject.setItem(COSName.getPDFName(name), newAP);
            }
        }
    }

    @Override
    @SneakyThrows
    public void close() {
        document.close();
        document = null;
    }

    @Override
    public int getPageCount() {
        return document.getNumberOfPages();
    }

    @Override
    @SneakyThrows
    public Image getImage(int page, double viewWidth, double viewHeight) {
        // page is 0-based, as renderImageWithDPI expects. At 150 DPI an A4 page of 595 by 842
        // points becomes about 1240 by 1754 pixels, whatever the view size.
        final int dpi = 150;
        PDFRenderer pdfRenderer = new PDFRenderer(document);
        pdfRenderer.setRenderingHints(null);
        BufferedImage bim = pdfRenderer.renderImageWithDPI(page, dpi);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The image is encoded to PNG and decoded again by JavaFX. If no PNG writer accepts it,
        // null is returned, so callers must allow a null result.
        boolean success = ImageIO.write(bim, "PNG", baos);
        LOG.debug("getImage success: " + success);
        if (!success) {
            return null;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        return new Image(bais);
    }

}
