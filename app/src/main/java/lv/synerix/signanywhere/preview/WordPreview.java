/*
 * Renders word-processing and text documents as JPEG page images through Aspose.Words. The
 * constructor loads the document, using a detected encoding for text/ content types, and counts
 * the pages once. getPageCount returns that stored count, and getImage saves one page at a time
 * from the held Document.
 */
package lv.synerix.signanywhere.preview;

import com.aspose.words.Document;
import com.aspose.words.ImageSaveOptions;
import com.aspose.words.LoadOptions;
import com.aspose.words.SaveFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLConnection;
import java.nio.charset.Charset;

import javafx.scene.image.Image;

import lombok.SneakyThrows;

import lv.synerix.signanywhere.util.EncodingDetector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WordPreview extends PreviewProvider {

    private static final Logger LOG = LogManager.getLogger(WordPreview.class);
    private Document document;
    /**
     * Stays -1 only until the constructor finishes; a loading failure throws before the count is
     * set.
     */
    private int pageCount = -1;

    private static final String[] contentTypes = new String[] {
        "application/msword",
        "text/",
        "/xml"
    };

    private static final String[] extensions = new String[] {
        "doc", "docx", "rtf", "odt"
    };

    public static boolean supports(String fileName) {
        if (supportsByContentType(fileName, contentTypes)) {
            return true;
        }
        return endsWithAny(fileName, extensions);
    }

    @SneakyThrows
    WordPreview(File file, String fileName) {
        LOG.debug("load: " + file + ", fileName: " + fileName);
        LoadOptions options = null;
        // Unlike supportsByContentType, the name is looked up here without URL-encoding.
        String contentType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        if (contentType != null && contentType.startsWith("text/")) {
            // plain text files are loaded with their detected encoding
            String encoding = EncodingDetector.detectFile(file);
            LOG.debug("load: " + encoding);
            // When no encoding is detected, options stays null and the document loads with null
            // options.
            if (encoding != null) {
                options = new LoadOptions();
                options.setEncoding(Charset.forName(encoding));
            }
        }

        document = new Document(file.getAbsolutePath(), options);
        LOG.debug("file loaded, getPageCount...");
        pageCount = document.getPageCount();
        LOG.debug("pageCount: " + pageCount);
    }

    @Override
    public void close() {
        // Only the reference is dropped. Later getImage calls throw, while getPageCount still
        // returns the stored count.
        document = null;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    @SneakyThrows
    public Image getImage(int page, double viewWidth, double viewHeight) {
        ImageSaveOptions options = new ImageSaveOptions(SaveFormat.JPEG);
        options.setJpegQuality(97);
        options.setResolution(96);
        options.setPageIndex(page);
        float width = document.getPageInfo(page).getWidthInPoints();
        // The fit scale is capped at 2. A 595-point page in a 1200-wide view gives about 2.02 and
        // is saved at 2, while a 400-wide view gives about 0.67.
        float scale = computeScale(width, viewWidth);
        LOG.debug("getImage: pageW=" + width + ", scale=" + scale);
        options.setScale(Math.min(2, scale));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        document.save(baos, options);
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        return new Image(bais);
    }

}
