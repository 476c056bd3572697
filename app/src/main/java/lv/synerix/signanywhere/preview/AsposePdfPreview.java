/*
 * Renders PDF pages through Aspose.PDF as JPEG images for JavaFX, loading from either a file or
 * bytes held in memory. The loaded Document is kept between calls, and getPageCount and getImage
 * both read it. close disposes it and drops the reference, so no other call may follow close.
 */
package lv.synerix.signanywhere.preview;

import com.aspose.pdf.Document;
import com.aspose.pdf.Page;
import com.aspose.pdf.devices.JpegDevice;
import com.aspose.pdf.devices.Resolution;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javafx.scene.image.Image;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AsposePdfPreview extends PreviewProvider {

    private static final Logger LOG = LogManager.getLogger(AsposePdfPreview.class);
    private Document document;

    private static final String[] extensions = new String[] {
        "pdf"
    };

    public static boolean supports(String fileName) {
        return endsWithAny(fileName, extensions);
    }

    AsposePdfPreview(File file) {
        LOG.debug("load file: " + file);
        document = new Document(file.getAbsolutePath());
        LOG.debug("loaded");
    }

    /**
     * PowerPointPreview reaches this constructor through super. The whole PDF stays in memory as
     * the given array.
     */
    AsposePdfPreview(byte[] pdfStream) {
        LOG.debug("load stream: " + pdfStream.length);
        document = new Document(new ByteArrayInputStream(pdfStream));
        LOG.debug("loaded");
    }

    @Override
    public void close() {
        document.dispose();
        document = null;
    }

    @Override
    public int getPageCount() {
        return document.getPages().size();
    }

    @Override
    public Image getImage(int page, double viewWidth, double viewHeight) {
        // overwrite is true, so the licenses are registered again on every render.
        applyLicense(true);
        // Aspose page collections are 1-based while callers pass 0-based pages, so page 0 reads
        // item 1.
        Page pdfPage = document.getPages().get_Item(page + 1);
        double width = pdfPage.getPageRect(true).getWidth();
        double height = pdfPage.getPageRect(true).getHeight();
        double scale = computeScale(width, viewWidth);
        LOG.debug("getImage: pageW=" + width + ", pageH=" + height + ", scale=" + scale);

        // The fit scale is capped at 1: a 600-wide page in a 1200-wide view gets 2 from
        // computeScale and keeps 1.
        scale = Math.min(scale, 1);
        double newWidth = width * scale;
        double newHeight = height * scale;
        LOG.debug("getImage: newW= " + newWidth + ", newH= " + newHeight + ", maxWidth: " + viewWidth);

        // The output size depends only on the page and this fixed 150 DPI, encoded at JPEG quality
        // 97.
        Resolution resolution = new Resolution(150);
        JpegDevice jpegDevice = new JpegDevice(resolution, 97);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        jpegDevice.process(pdfPage, baos);

        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        return new Image(bais);
    }

}
