/*
 * Writes attachment bytes to a new file whose name must be one plain component directly inside an
 * export directory, and refuses to replace anything already there. The name is checked first
 * against characters, trailing dots and spaces, surrogate pairs and reserved device names. The
 * directory is then resolved to its real path, and the resolved target must sit directly under it.
 * The file is created exclusively and filled by the caller's StreamWriter. If the write fails, the
 * file this call created is deleted before the error is rethrown.
 */
package lv.synerix.signanywhere.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.SecureDirectoryStream;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Secure writing of original attachment bytes to a single exact filename inside an export directory.
 */
public final class AttachmentExporter {
    /**
     * CREATE_NEW makes the open fail if any entry with that name already exists, so no existing
     * file is overwritten. NOFOLLOW_LINKS stops a symbolic link at the leaf from being followed.
     */
    private static final Set<OpenOption> OPEN_OPTIONS = Set.of(
            StandardOpenOption.WRITE, StandardOpenOption.CREATE_NEW, LinkOption.NOFOLLOW_LINKS);
    /**
     * Matched against the part of the name before its first dot, ignoring case, so "con.txt" and
     * "Com1 .pdf" are both rejected.
     */
    private static final Pattern RESERVED_NAME = Pattern.compile(
            "CON|PRN|AUX|NUL|CONIN\\$|CONOUT\\$|COM[0-9¹²³]|LPT[0-9¹²³]",
            Pattern.CASE_INSENSITIVE);

    private AttachmentExporter() {}

    public static File export(File directory, String fileName, StreamWriter writer) throws IOException {
        validateFileName(fileName);
        Objects.requireNonNull(writer, "writer");
        if (directory == null) {
            throw new IOException("An attachment export directory is required.");
        }
        // toRealPath throws IOException when the directory does not exist, and it resolves links,
        // so the checks below and the returned File use the directory's real location.
        Path root = directory.toPath().toRealPath();
        Path leafName;
        try {
            leafName = root.getFileSystem().getPath(fileName);
        } catch (InvalidPathException e) {
            throw new IOException("Cannot export attachment: invalid filename.", e);
        }
        Path target = root.resolve(leafName).normalize();
        // A second guard after validateFileName: only a relative, single-component name whose
        // normalized target has root as its parent is accepted.
        if (leafName.isAbsolute() || leafName.getNameCount() != 1 || !root.equals(target.getParent())) {
            throw new IOException("Cannot export attachment: invalid filename.");
        }
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(root)) {
            // When the platform supplies a SecureDirectoryStream, the file is opened relative to
            // the already open directory handle; otherwise it falls back to the resolved target
            // path.
            SecureDirectoryStream<Path> secure = stream instanceof SecureDirectoryStream<Path> value ? value : null;
            // The file is only deleted on failure once it has been created by this call.
            SeekableByteChannel channel = secure != null ? secure.newByteChannel(leafName, OPEN_OPTIONS)
                    : Files.newByteChannel(target, OPEN_OPTIONS);
            try (OutputStream output = Channels.newOutputStream(channel)) {
                writer.writeTo(output);
            } catch (Exception | Error writeError) {
                try {
                    if (secure != null) {
                        secure.deleteFile(leafName);
                    } else {
                        Files.deleteIfExists(target);
                    }
                } catch (IOException cleanupError) {
                    // The cleanup failure rides along as suppressed, so the caller still sees the
                    // original write failure.
                    writeError.addSuppressed(cleanupError);
                }
                throw writeError;
            }
        }
        return target.toFile();
    }

    private static void validateFileName(String fileName) throws IOException {
        if (fileName == null || fileName.isEmpty() || fileName.endsWith(".") || fileName.endsWith(" ")) {
            throw new IOException("Cannot export attachment: invalid filename.");
        }
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            if (Character.isISOControl(c) || "\\/:*?\"<>|".indexOf(c) >= 0) {
                throw new IOException("Cannot export attachment: invalid filename.");
            }
            if (Character.isHighSurrogate(c)) {
                // The low surrogate is consumed with its high surrogate. A high surrogate at the
                // end of the name, or one followed by anything else, is rejected.
                if (++i == fileName.length() || !Character.isLowSurrogate(fileName.charAt(i))) {
                    throw new IOException("Cannot export attachment: invalid filename.");
                }
            } else if (Character.isLowSurrogate(c)) {
                throw new IOException("Cannot export attachment: invalid filename.");
            }
        }
        int dot = fileName.indexOf('.');
        // stripTrailing removes only trailing whitespace, e.g. "nul .txt" gives base "nul", which
        // is reserved.
        String base = (dot < 0 ? fileName : fileName.substring(0, dot)).stripTrailing();
        if (RESERVED_NAME.matcher(base).matches()) {
            throw new IOException("Cannot export attachment: reserved filename.");
        }
    }
}
