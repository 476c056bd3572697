/*
 * Turns a file name into a 16×16 JavaFX image of the system icon for its extension, caching one
 * image per extension. The single static method is synchronized, which serializes the lazy cache
 * setup, lookups and inserts. A temporary file with the same suffix is created so the system can
 * report its icon, and it is deleted afterwards.
 */
package lv.synerix.signanywhere.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FileIconCache {

    private static final Logger LOGGER = LogManager.getLogger(FileIconCache.class);

    private static Map<String, Image> cache;

    public static synchronized Image iconFor(String original) {
        if (original == null) {
            return null;
        }

        // Builds the cache key, e.g. "Report.PDF" becomes "file.pdf". A name without a dot uses
        // the whole lowercased name as the key and temp suffix.
        String ext = original.toLowerCase();
        int i = ext.lastIndexOf('.');
        if (i != -1) {
            ext = "file" + ext.substring(i);
        }

        // Created on the first call, so that call skips the lookup. Null results are never stored,
        // so a failed extension is retried on later calls.
        if (cache == null) {
            cache = new Hashtable<String, Image>();
        } else if (cache.containsKey(ext)) {
            return cache.get(ext);
        }

        // A temporary file with the same suffix lets the system pick
        // the icon associated with that extension.
        File tmp = null;
        try {
            tmp = File.createTempFile("temp_", ext);
            Icon icon = FileSystemView.getFileSystemView().getSystemIcon(tmp, 16, 16);

            BufferedImage b = null;
            if (icon != null) {
                if (icon instanceof ImageIcon 
                        && ((ImageIcon)icon).getImage() instanceof BufferedImage) {
                    b = (BufferedImage)((ImageIcon)icon).getImage();
                }
                // Icons not backed by a BufferedImage are painted into an ARGB image of the icon's
                // own size.
                if (b == null) {
                    b = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), 
                            BufferedImage.TYPE_INT_ARGB);
                    icon.paintIcon(null, b.getGraphics(), 0, 0);
                }
            }

            if (b == null) {
                return null;
            }

            WritableImage image = SwingFXUtils.toFXImage(b, null);
            cache.put(ext, image);

            return image;
        } catch (Throwable t) {
            LOGGER.error(t.getMessage(), t);
            return null;
        } finally {
            if (tmp != null) {
                // The temporary file is removed whether or not the icon was obtained.
                tmp.delete();
            }
        }
    }

}
