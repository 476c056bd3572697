/*
 * Base type and factory for file previews. create copies the input into a hash-named cache file,
 * picks a subclass from the display file name, and returns it. Callers then use getPageCount and
 * getImage, or isPlayable and getMedia for media, and call close when done. Aspose-based
 * subclasses rely on applyLicense, which create calls first; a flag under the class lock keeps it
 * from repeating. clearCache removes the whole cache directory.
 */
package lv.synerix.signanywhere.preview;

import com.aspose.pdf.License;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javafx.scene.image.Image;
import javafx.scene.media.Media;

import lv.synerix.signanywhere.AppDirectories;
import lv.synerix.signanywhere.util.FileUtils;
import lv.pasts.eme.util.Base64;
import lv.pasts.eme.util.StringUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class PreviewProvider {

    private static final Logger LOG = LogManager.getLogger(PreviewProvider.class);
    /**
     * Set only after all three licenses register, and read and written only under the
     * PreviewProvider.class lock.
     */
    private static boolean licensed = false;

    /**
     * The first matching check wins, so order matters: WordDocumentProvider also claims any name whose
     * content type holds "text/" or "/xml". fileName decides the type; the file itself only
     * supplies the cache extension.
     */
    public static PreviewProvider create(File file, String fileName) {
        LOG.debug("getProvider: " + fileName);
        PreviewProvider provider = null;
        File tmpFile = null;
        try {
            // A null, missing or non-regular file skips every branch and reaches the Unsupported
            // exception below.
            if (file != null && file.isFile()) {
                tmpFile = cacheFile(file);
                // PDF names are recognized by AsposePdfPreview's extension list but rendered by
                // PdfBoxPreview.
                if (AsposePdfPreview.supports(fileName)) {
                    applyLicense(false);
                    provider = new PdfBoxPreview(tmpFile);
                } else if (WordDocumentProvider.isSupported(fileName)) {
                    applyLicense(false);
                    provider = new WordDocumentProvider(tmpFile, fileName);
                } else if (SpreadsheetProvider.isSupported(fileName)) {
                    applyLicense(false);
                    provider = new SpreadsheetProvider(tmpFile);
                } else if (PowerPointPreview.supports(fileName)) {
                } else if (ImagePreview.supports(fileName)) {
                    provider = new ImagePreview(tmpFile);
                } else if (VideoPreview.supports(fileName)) {
                }
            }
            if (provider == null) {
                throw new RuntimeException("Unsupported");
            }
            return provider;
        } catch (Throwable th) {
            LOG.error(th.getMessage(), th);
            FileUtils.deleteFile(tmpFile);
            throw new RuntimeException("Preview not available: " + fileName, th);
        }
    }

    public static void clearCache() {
        // Passing false avoids creating the directory only to delete it.
        FileUtils.deleteFile(cacheDir(false));
    }

    public abstract void close();

    public abstract int getPageCount();

    public abstract Image getImage(int page, double viewWidth, double viewHeight);

    public boolean isPlayable() {
        return false;
    }

    public Media getMedia() {
        return null;
    }

    /**
     * Copies the file into the preview cache directory, named by its hash.
     */
    private static File cacheFile(File file) {
        // Identical content with the same extension maps to the same name, the hex digest followed
        // by a suffix such as .pdf. A repeat call reuses the existing copy without copying it
        // again.
        String md5 = StringUtilities.hex(FileUtils.md5(file));
        String extension = FileUtils.getExtension(file);
        // A null extension leaves the bare digest as the name.
        if (extension != null) {
            md5 = md5 + "." + extension;
        }
        File cachedFile = new File(cacheDir(true), md5);
        if (cachedFile.isFile()) {
            return cachedFile;
        }
        FileUtils.copyFile(file, cachedFile);
        return cachedFile;
    }

    private static File cacheDir(boolean create) {
        File dir = new File(AppDirectories.getTempFile(create), "FilePreview");
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    protected static boolean endsWithAny(String name, String... texts) {
        // Only the name is lowercased, so the extension lists must be lowercase: "Scan.PDF"
        // matches "pdf". The suffix is matched without a dot, so "xls" also matches a name ending
        // in "myxls". A null name throws.
        name = name.toLowerCase();
        for (String text : texts) {
            if (name.endsWith(text)) {
                return true;
            }
        }
        return false;
    }

    protected static boolean supportsByContentType(String fileName, String... contentTypes) {
        try {
            // The name is URL-encoded before the lookup, so spaces become plus signs, and the type
            // comes from the name alone.
            String contentType = URLConnection.getFileNameMap()
                    .getContentTypeFor(URLEncoder.encode(fileName, StandardCharsets.UTF_8));
            LOG.debug("supportsByContentType: " + contentType);
            if (contentType != null) {
                contentType = contentType.toLowerCase();
                // Matching is by substring on the lowercased type. "text/" accepts types such as
                // text/plain or text/html, and "/xml" accepts application/xml.
                for (String type : contentTypes) {
                    if (contentType.contains(type)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception ex) {
            LOG.warn(ex.getMessage());
            return false;
        }
    }

    /**
     * Returns the scale that fits the width to maxWidth: 600 against 1200 gives 2, and 1200
     * against 600 gives 0.5. Equal or non-positive widths give 1.
     */
    protected float computeScale(double width, double maxWidth) {
        if (width > 0 && maxWidth > 0 && width < maxWidth) {
            return (float)(maxWidth / width);
        }
        if (width > 0 && maxWidth > 0 && width > maxWidth) {
            return (float)(maxWidth / width);
        }
        return 1;
    }

    /**
     * Registers the licenses of the Aspose libraries; skipped once done unless overwrite is set.
     */
    static void applyLicense(boolean overwrite) {
        // The class lock serializes concurrent calls, so checking the flag and registering the
        // three licenses never interleave.
        synchronized (PreviewProvider.class) {
            if (licensed && !overwrite) {
                return;
            }
            try {
                StringBuffer data = new StringBuffer();

                data.append("PExpY2Vuc2U+DQogIDxEYXRhPg0KICAgIDxMaWNlbnNlZFRvPkVVU08gU0lBPC9MaWNlbnNlZFRv");
                data.append("Pg0KICAgIDxFbWFpbFRvPml2YXJzLm11Y2luc0BldXNvLmx2PC9FbWFpbFRvPg0KICAgIDxMaWNl");
                data.append("bnNlVHlwZT5EZXZlbG9wZXIgT0VNPC9MaWNlbnNlVHlwZT4NCiAgICA8TGljZW5zZU5vdGU+TGlt");
                data.append("aXRlZCB0byAxIGRldmVsb3BlciwgdW5saW1pdGVkIHBoeXNpY2FsIGxvY2F0aW9uczwvTGljZW5z");
                data.append("ZU5vdGU+DQogICAgPE9yZGVySUQ+MTcwOTI3MTExMjAxPC9PcmRlcklEPg0KICAgIDxVc2VySUQ+");
                data.append("MjM4MTkxPC9Vc2VySUQ+DQogICAgPE9FTT5UaGlzIGlzIGEgcmVkaXN0cmlidXRhYmxlIGxpY2Vu");
                data.append("c2U8L09FTT4NCiAgICA8UHJvZHVjdHM+DQogICAgICA8UHJvZHVjdD5Bc3Bvc2UuVG90YWwgZm9y");
                data.append("IEphdmE8L1Byb2R1Y3Q+DQogICAgPC9Qcm9kdWN0cz4NCiAgICA8RWRpdGlvblR5cGU+RW50ZXJw");
                data.append("cmlzZTwvRWRpdGlvblR5cGU+DQogICAgPFNlcmlhbE51bWJlcj5hOWFmMDdmOC1lZGQxLTRiNmQt");
                data.append("YTJmOS1kYzE5MjQ4MDQyYWI8L1NlcmlhbE51bWJlcj4NCiAgICA8U3Vic2NyaXB0aW9uRXhwaXJ5");
                data.append("PjIwMTgwOTI3PC9TdWJzY3JpcHRpb25FeHBpcnk+DQogICAgPExpY2Vuc2VWZXJzaW9uPjMuMDwv");
                data.append("TGljZW5zZVZlcnNpb24+DQogICAgPExpY2Vuc2VJbnN0cnVjdGlvbnM+aHR0cDovL3d3dy5hc3Bv");
                data.append("c2UuY29tL2NvcnBvcmF0ZS9wdXJjaGFzZS9saWNlbnNlLWluc3RydWN0aW9ucy5hc3B4PC9MaWNl");
                data.append("bnNlSW5zdHJ1Y3Rpb25zPg0KICA8L0RhdGE+DQogIDxTaWduYXR1cmU+WEo5QUljaVpwcndLRWt6");
                data.append("aEpTR3c4RHkvNW96UnQwNjdMaDhaZ0dWN1RONDdKZXdHRlRKZTVVNWtaVlFQRGZucVppMDZmUnZT");
                data.append("emgvVlBBa1dTVWpxdlpNTFN2VlRxSGNKYjh1ZldJYVEySVFra3JkZlVGQ0M3OGViNEtRYytYTlNo");
                data.append("ZFM0L2wvTUFXUnl4anhDMHNLUDl5N1lxbU1QYUx5VU9ZZHFONm1rTVowPTwvU2lnbmF0dXJlPg0K");
                data.append("PC9MaWNlbnNlPg==");
                byte[] buf = Base64.decode(data.toString());
                
                // Each library gets its own stream over the same buffer, because reading consumes
                // a stream.
                new License().setLicense(new ByteArrayInputStream(buf));
                new com.aspose.words.License().setLicense(new ByteArrayInputStream(buf));
                new com.aspose.cells.License().setLicense(new ByteArrayInputStream(buf));
                // Reached only if all three calls succeed. Any exception is logged and swallowed,
                // leaving licensed false so the next call retries.
                licensed = true;
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
            }
        }
    }

}
