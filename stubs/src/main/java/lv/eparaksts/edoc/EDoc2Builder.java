/*
 * Stand-in for the signing library's eDoc 2.0 factory, written for this project from its callers:
 * creates a new container, opens one from a file, and tells whether a file is an ASiC-E (eDoc 2.0) zip.
 */
package lv.eparaksts.edoc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EDoc2Builder {

    private static final Logger log = LogManager.getLogger(EDoc2Builder.class);

    private EDoc2Builder() {
    }

    /** Only version "2.0" can be created. */
    public static EDoc2 newEDoc(String version) {
        if (!EDoc2.VERSION.equals(version)) {
            throw new EDoc2Exception("unsupported eDoc version: " + version, EDoc2Exception.INVALID_FORMAT);
        }
        return new EDoc2(version);
    }

    public static EDoc2 openEDoc(File file) {
        return EDoc2.read(file);
    }

    /**
     * True when the file is a zip whose first entry is "mimetype" holding the ASiC-E media type.
     * The name is the one the file is known by, for the log.
     */
    public static boolean isEDoc2(File file, String name) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            if (!entries.hasMoreElements()) {
                return false;
            }
            ZipEntry first = entries.nextElement();
            if (!EDoc2.MIMETYPE_ENTRY.equals(first.getName())) {
                log.debug("isEDoc2: " + name + ": first entry is " + first.getName());
                return false;
            }
            try (InputStream in = zip.getInputStream(first)) {
                String mimetype = new String(in.readNBytes(256), StandardCharsets.US_ASCII).trim();
                log.debug("isEDoc2: " + name + ": mimetype " + mimetype);
                return EDoc2.MIMETYPE.equals(mimetype);
            }
        } catch (ZipException e) {
            log.debug("isEDoc2: " + name + ": not a zip: " + e.getMessage());
            return false;
        }
    }
}
