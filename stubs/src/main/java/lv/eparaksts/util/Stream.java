/*
 * Stand-in for the signing library's stream helper, written for this project from its callers:
 * reads and writes whole files and streams, closes quietly and logs memory use.
 */
package lv.eparaksts.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Stream {

    private static final Logger log = LogManager.getLogger(Stream.class);

    private Stream() {
    }

    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readStream(InputStream in) {
        try (InputStream is = in) {
            return is.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the stream to the file, replacing it, and closes the stream. */
    public static void writeTo(InputStream in, File file) throws IOException {
        try (InputStream is = in; OutputStream out = Files.newOutputStream(file.toPath())) {
            is.transferTo(out);
        }
    }

    public static void writeTo(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void closeCloseable(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                log.debug("close: " + e.getMessage());
            }
        }
    }

    public static void dumpMemory(String label) {
        Runtime rt = Runtime.getRuntime();
        long mb = 1024 * 1024;
        log.debug(label + ": memory used " + (rt.totalMemory() - rt.freeMemory()) / mb + " MB, total "
                + rt.totalMemory() / mb + " MB, max " + rt.maxMemory() / mb + " MB");
    }
}
