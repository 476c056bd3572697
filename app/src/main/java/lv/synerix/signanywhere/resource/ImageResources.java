/*
 * Static helpers that load images from the classpath under an images folder next to this class.
 * Icon methods add a size subfolder, such as 16x16, before the name. Each loader returns null and
 * logs a warning when the resource is missing or cannot be read, so callers must handle null.
 * setWindowIcons gives the stage a set of frame icons of several sizes.
 */
package lv.synerix.signanywhere.resource;

import java.io.InputStream;
import java.util.Arrays;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImageResources {
    private static final Logger log = LogManager.getLogger(ImageResources.class);
    public static final String ICON_GREEN = "bullet_square_glass_green.png";
    public static final String ICON_RED = "bullet_square_glass_red.png";
    public static final String ICON_YELLOW = "bullet_square_glass_yellow.png";
    public static final String ICON_GRAY = "bullet_square_glass_gray.png";

    /**
     * For example, icon16(ICON_GREEN) loads images/16x16/bullet_square_glass_green.png.
     */
    public static Image icon16(String name) {
        return loadImage("16x16/" + name);
    }

    public static Image icon24(String name) {
        return loadImage("24x24/" + name);
    }

    public static Image icon32(String name) {
        return loadImage("32x32/" + name);
    }

    public static Image icon48(String name) {
        return loadImage("48x48/" + name);
    }

    public static Image icon512(String name) {
        return loadImage("512x512/" + name);
    }

    public static Image loadImage(String relativePath) {
        try {
            // Without a leading slash, the name resolves against this class's package, under
            // lv/synerix/signanywhere/resource/images/.
            String path = "images/" + relativePath;
            // The Image constructor reads the stream fully, so closing it afterwards with
            // try-with-resources is fine.
            try (InputStream inputStream = ImageResources.class.getResourceAsStream(path)) {
                if (inputStream != null) {
                    Image image = new Image(inputStream);
                    return image;
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        // Reached when the resource is missing or loading threw.
        String msg = "getImage failed: " + relativePath;
        log.warn(msg);
        return null;
    }

    /**
     * Sets the window icons in several sizes when running on Windows.
     */
    public static void setWindowIcons(Stage primaryStage) {
        // On other platforms the stage keeps its icons unchanged.
        if (SystemUtils.isWindows) {
            Image img16 = ImageResources.loadImage("frame_16.png");
            Image img32 = ImageResources.loadImage("frame_32.png");
            Image img48 = ImageResources.loadImage("frame_48.png");
            Image img128 = ImageResources.loadImage("frame_128.png");
            Image img256 = ImageResources.loadImage("frame_256.png");
            primaryStage.getIcons()
                    .addAll(Arrays.asList(img16, img32, img48, img128, img256));
        }
    }

    /**
     * The path is used as given, without the images/ prefix; it resolves against this package
     * unless it starts with a slash. The caller must close the stream, which is null if the
     * resource is absent.
     */
    public static InputStream getResourceStream(String relativePath) {
        try {
            return ImageResources.class.getResourceAsStream(relativePath);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        String msg = "getResource failed: " + relativePath;
        log.warn(msg);
        return null;
    }
}
