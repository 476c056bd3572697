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

/**
 * Supplies small JavaFX images of the platform's file icons by file extension. The system icon
 * lookup needs a real file, so getFileIcon creates an empty temp file with the right suffix. It
 * asks FileSystemView for a 16x16 icon, converts that to a JavaFX image and deletes the temp file.
 * Results are cached per extension in a lazily created map, guarded by the class lock.
 */
public final class FileIcons {
    private final static Logger LOG = LogManager.getLogger(FileIcons.class);
    private static Map<String, Image> iconCache = null;

    public static synchronized Image getFileIcon(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Keys reduce names to their lowercased extension, e.g. Report.PDF becomes file.pdf. A
        // name without a dot keeps its whole lowercased name as the key and temp-file suffix.
        String extensionedFileName = fileName.toLowerCase();
        int idx = extensionedFileName.lastIndexOf('.');
        if (idx != -1) {
            extensionedFileName = "file" + extensionedFileName.substring(idx);
        }
        if (iconCache == null) {
            iconCache = new Hashtable<>();
        } else if (iconCache.containsKey(extensionedFileName)) {
            return iconCache.get(extensionedFileName);
        }
        File tmpFile = null;
        try {
            tmpFile = File.createTempFile("temp_", extensionedFileName);
            Icon icon = FileSystemView.getFileSystemView().getSystemIcon(tmpFile, 16, 16);
            BufferedImage bufferedImage = null;
            if (icon != null) {
                if (icon instanceof ImageIcon) {
                    java.awt.Image image = ((ImageIcon) icon).getImage();
                    if (image instanceof BufferedImage) {
                        bufferedImage = (BufferedImage) image;
                    }
                }
                if (bufferedImage == null) {
                    // Icons not backed by a BufferedImage are painted onto a blank ARGB image of
                    // the icon's size.
                    bufferedImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                    icon.paintIcon(null, bufferedImage.getGraphics(), 0, 0);
                }
            }
            // A missing icon or an exception returns null without caching, so the next call for
            // this key tries the lookup again.
            if (bufferedImage == null) {
                return null;
            }
            WritableImage image = SwingFXUtils.toFXImage(bufferedImage, null);
            iconCache.put(extensionedFileName, image);
            return image;
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        } finally {
            // The temp file is deleted whether the lookup succeeded, returned null or threw.
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
        return null;
    }
}
