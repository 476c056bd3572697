/*
 * Wraps a single PNG, JPG or GIF file as a one-page preview, loading the JavaFX Image once in the
 * constructor and returning that same instance for page 0.
 */
package lv.synerix.signanywhere.preview;

import java.io.File;

import javafx.scene.image.Image;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImagePreview extends PreviewProvider {

    private static final Logger LOG = LogManager.getLogger(ImagePreview.class);

    private static final String[] extensions = new String[] {
        "png", "jpg", "gif"
    };

    public static boolean supports(String fileName) {
        return endsWithAny(fileName, extensions);
    }

    private Image image;

    @SneakyThrows
    ImagePreview(File file) {
        // Requested width and height of 0 keep the natural size, the aspect ratio is preserved,
        // smoothing is off, and background loading is off, so loading happens before the
        // constructor returns.
        image = new Image(file.toURI().toURL().toExternalForm(), 0, 0, true, false, false);
    }

    @Override
    public void close() {
        image = null;
    }

    @Override
    public int getPageCount() {
        return 1;
    }

    @Override
    public Image getImage(int page, double viewWidth, double viewHeight) {
        // Only page 0 exists, matching the page count of 1.
        if (page != 0) {
            throw new IllegalArgumentException("page: " + page);
        }
        return image;
    }

}
