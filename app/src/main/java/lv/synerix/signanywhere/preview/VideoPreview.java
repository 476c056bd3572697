/*
 * Exposes an MP4 file as playable JavaFX Media instead of pages. getPageCount is 0, getImage
 * returns null, and isPlayable is true, so callers must check isPlayable and use getMedia. close
 * drops the Media, after which getMedia returns null.
 */
package lv.synerix.signanywhere.preview;

import java.io.File;

import javafx.scene.image.Image;
import javafx.scene.media.Media;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VideoPreview extends PreviewProvider {

    private static final Logger LOG = LogManager.getLogger(VideoPreview.class);
    private static final String[] extensions = new String[] {
        "mp4"
    };

    public static boolean supports(String fileName) {
        return endsWithAny(fileName, extensions);
    }

    private Media media;

    @SneakyThrows
    VideoPreview(File file) {
        // The Media is built from the file's URL form, and URL errors are rethrown unchecked
        // through @SneakyThrows.
        media = new Media(file.toURI().toURL().toExternalForm());
    }

    @Override
    public void close() {
        media = null;
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public Image getImage(int page, double viewWidth, double viewHeight) {
        return null;
    }

    @Override
    public boolean isPlayable() {
        return true;
    }

    @Override
    public Media getMedia() {
        return media;
    }

}
