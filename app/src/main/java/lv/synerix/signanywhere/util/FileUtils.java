/*
 * Static helpers for local files, streams and the application's log. Stream copying and hashing
 * share a 4096-byte read loop that runs to the end of the input and leaves the source open, so
 * each file-level wrapper opens its own stream and closes it in a finally block. The name helpers
 * work out extensions, suffixes and free names from the last dot of a file name. Recursive copy,
 * move and delete walk directory trees, and the log helpers find the rolling file appender named
 * FILE, prune old rotated files or zip the current one into memory.
 */
package lv.synerix.signanywhere.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import lv.eparaksts.util.ZipManager;
import lv.pasts.eme.util.StringUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.config.Configuration;

public final class FileUtils {
    private static final Logger LOG = LogManager.getLogger(FileUtils.class);

    public static final String EXT_EDOC = "edoc";
    public static final String EXT_BDOC = "bdoc";
    public static final String EXT_ASICE = "asice";
    public static final String EXT_SCE = "sce";
    public static final String EXT_PDF = "pdf";

    /**
     * Binary multiples: MB is 1048576 and TB is 1024 to the fourth power, about 1.1e12, which
     * still fits in a long.
     */
    public static final long KB = 1024, MB = KB * KB, GB = KB * MB, TB = KB * GB;

    /**
     * Deletes with no exclusions, so a directory goes with all its contents.
     */
    public static synchronized boolean deleteFile(File file) {
        return deleteFile(file, (List<File>) null);
    }

    /**
     * Removes a file, or a directory tree with children deleted first, and returns the result of
     * the final delete of the given file. An excluded entry is left in place and counts as
     * success, but a directory that still holds it cannot be deleted, so the call for that
     * directory returns false. Results of child deletes are ignored. The method is synchronized on
     * the class, so concurrent deletes run one at a time.
     */
    public static synchronized boolean deleteFile(File file, List<File> exclude) {
        if (file == null) {
            return false;
        }
        try {
            if (exclude != null && exclude.contains(file)) {
                return true;
            }
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteFile(child, exclude);
                }
            }
            return file.delete();
        } catch (Exception ex) {
            LOG.error(ex.getMessage());
        }
        return false;
    }

    /**
     * Null is ignored, and close failures are logged instead of thrown, so this can sit in finally
     * blocks without replacing the exception already in flight.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ex) {
            LOG.error(ex.getMessage());
        }
    }

    /**
     * Reads the stream to its end into memory; the input stream stays open for the caller to
     * close.
     */
    public static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        copyStream(is, bos);
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; neither stream is closed or flushed here,
     * so both stay owned by the caller.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] b = new byte[4096];
        int c;
        while ((c = is.read(b)) != -1) {
            os.write(b, 0, c);
        }
    }

    /**
     * Creates or truncates the file; the output stream is closed in every case, while the input
     * stays with the caller.
     */
    public static void copyStreamToFile(InputStream is, File file) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            copyStream(is, fos);
        } finally {
            closeQuietly(fos);
        }
    }

    /**
     * Copy file to file
     *
     * @param source
     * @param destination
     */
    @SneakyThrows
    public static void copyFile(File source, File destination) {
        // The destination is created or overwritten, and IO failures escape undeclared through
        // @SneakyThrows.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(source);
            copyStreamToFile(fis, destination);
        } finally {
            closeQuietly(fis);
        }
    }

    public static void copyFileToStream(File file, OutputStream os) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            copyStream(fis, os);
        } finally {
            closeQuietly(fis);
        }
    }

    @SneakyThrows
    public static byte[] md5(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            return md5(fis);
        } finally {
            closeQuietly(fis);
        }
    }

    public static byte[] md5(InputStream is) throws IOException, NoSuchAlgorithmException {
        return digest(is, "MD5");
    }

    /**
     * Feeds the stream to MessageDigest in 4096-byte chunks up to its end without closing it; an
     * unknown algorithm name throws NoSuchAlgorithmException before anything is read.
     */
    private static byte[] digest(InputStream is, String algorithm)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);
        byte[] b = new byte[4096];
        int c;
        while ((c = is.read(b)) != -1) {
            md.update(b, 0, c);
        }
        return md.digest();
    }

    public static String getExtension(File file) {
        return getExtension(file.getName());
    }

    /**
     * Returns the text after the last dot, lower-cased, or null when there is no dot or the dot is
     * last: "Doc.PDF" gives "pdf", "notes." and "README" give null, and ".bashrc" gives "bashrc".
     */
    public static String getExtension(String name) {
        int p = name.lastIndexOf('.');
        if (p < 0 || (p >= name.length() - 1)) {
            return null;
        }
        return name.substring(p + 1).toLowerCase();
    }

    public static File ensureExtension(File file, List<String> ext) {
        return new File(file.getParent(), ensureExtension(file.getName(), ext));
    }

    /**
     * Appends the last listed extension unless the current one matches any list entry, ignoring
     * case. Entries that contain a dot are cut down to their extension first, so "x.PDF" counts as
     * "pdf". For "doc.txt" with [pdf, edoc] nothing matches and the result is "doc.txt.edoc";
     * "doc.PDF" comes back unchanged. A null name, a null list or an empty list returns the name
     * as it is.
     */
    public static String ensureExtension(String fileName, List<String> ext) {
        if (fileName == null || ext == null) {
            return fileName;
        }
        String targetExt = null;
        boolean hasExtension = false;
        String curExt = getExtension(fileName);
        for (String e : ext) {
            targetExt = (e.indexOf('.') != -1) ? getExtension(e) : e;
            if (curExt != null && curExt.equalsIgnoreCase(targetExt)) {
                hasExtension = true;
            }
        }
        if (!hasExtension && targetExt != null) {
            return fileName + "." + targetExt.toLowerCase();
        }
        return fileName;
    }

    /**
     * Add target extension to file name, replaces current extension if it
     * differs from the target
     *
     * @param file
     * @param targetExt can be extension (e.g. pdf) or file name with extension
     * (e.g. file.pdf)
     * @return
     */
    public static File ensureExtension(File file, String targetExt) {
        String fileName = file.getName();
        // The current extension is compared case-sensitively, so "a.PDF" with target "pdf" is cut
        // to "a" and rebuilt as "a.pdf", and "a.txt" also becomes "a.pdf". A target given as
        // "file.pdf" never equals the current extension, so the name is always cut, and the list
        // overload then reduces the target to "pdf".
        int p = fileName.lastIndexOf('.');
        if (p != -1) {
            if (targetExt.equals(fileName.substring(p + 1))) {
                return file;
            }
            fileName = fileName.substring(0, p);
        }
        fileName = ensureExtension(fileName, Collections.singletonList(targetExt));
        return new File(file.getParent(), fileName);
    }

    /**
     * Inserts the suffix before the last dot: "report.pdf" with "_signed" gives
     * "report_signed.pdf". Without a dot, or with the dot last, the suffix goes at the end, so
     * "report." gives "report._signed".
     */
    public static File addSuffix(File file, String suffix) {
        String fileName = file.getName();
        String newFileName;
        int p = fileName.lastIndexOf('.');
        if (p >= 0 && p < fileName.length() - 1) {

            StringBuffer sb = new StringBuffer();
            sb.append(fileName.substring(0, p));
            sb.append(suffix);
            sb.append(fileName.substring(p));
            newFileName = sb.toString();
        } else {
            newFileName = fileName + suffix;
        }
        return new File(file.getParent(), newFileName);
    }

    public static File uniqueFile(File file) {
        return uniqueFile(file, false);
    }

    /**
     * Returns the file itself when nothing of the checked kind exists there; otherwise it tries
     * name_1, name_2 and so on, keeping the part from the last dot, so an existing "doc.pdf" leads
     * to "doc_1.pdf". For directories the whole name is the stem, so "out" leads to "out_1". Only
     * regular files, or only directories, count as taken, and nothing is created.
     */
    public static File uniqueFile(File file, boolean isDirectory) {
        File p = file.getParentFile();
        String fileNam = file.getName();
        int suffixStart = isDirectory ? -1 : fileNam.lastIndexOf('.');
        String ext = suffixStart == -1 ? "" : fileNam.substring(suffixStart);
        fileNam = suffixStart == -1 ? fileNam : fileNam.substring(0, suffixStart);
        int count = 1;
        while (isDirectory ? file.isDirectory() : file.isFile()) {
            file = new File(p, new StringBuilder(fileNam).append("_")
                .append(count++).append(ext).toString());
        }
        return file;
    }

    public static String formatSize(double size) {
        return formatSize(size, 0);
    }

    /**
     * Picks the unit from the larger of size and l, so l can force the unit shared by several
     * values, and it truncates KB, MB and GB to two decimals instead of rounding. formatSize(1536)
     * gives "1.50 KB", formatSize(512, 2048) gives "0.50 KB", and a size below 1024 prints the raw
     * double, as in "512.0 B". From one TB up, the bare number comes back with no unit.
     */
    public static String formatSize(double size, long l) {
        String retValue;
        if (size < KB && l < KB) {
            retValue = size + " B";
        } else if (size < MB && l < MB) {
            retValue = new BigDecimal(size / KB)
                    .setScale(2, RoundingMode.FLOOR).toString() + " KB";
        } else if (size < GB && l < GB) {
            retValue = new BigDecimal(size / MB)
                    .setScale(2, RoundingMode.FLOOR).toString() + " MB";
        } else if (size < TB && l < TB) {
            retValue = new BigDecimal(size / GB)
                    .setScale(2, RoundingMode.FLOOR).toString() + " GB";
        } else {
            retValue = String.valueOf(size);
        }
        return retValue;
    }

    public static void copyRecursive(File src, File dstParent) {
        copyRecursive(src, dstParent, true);
    }

    /**
     * Copy file or directory into parent directory
     *
     * @param src source
     * @param dstParent destination parent directory
     * @param throwErrors true for in case error must be thrown (recommended
     * value: true)
     */
    @SneakyThrows
    public static void copyRecursive(File src, File dstParent, boolean throwErrors) {
        // dst is the copy of src inside dstParent. Directories recurse with dst as the new parent,
        // so the tree is rebuilt level by level and each parent is created when its first child is
        // copied; an empty source directory therefore yields no directory at the destination.
        File dst = new File(dstParent, src.getName());
        LOG.debug("copy: " + src + " > " + dst);

        if (!dstParent.exists()) {
            dstParent.mkdirs();
        }

        if (src.isDirectory()) {
            for (File file : src.listFiles()) {
                copyRecursive(file, dst, throwErrors);
            }
        } else {
            try {
                if (false) {
                    throw new IOException(); // copyFile throws IOException without declaring it
                }
                FileUtils.copyFile(src, dst);
                if (src.canExecute()) {
                    dst.setExecutable(true, false); //executable for everybody
                }
            } catch (IOException ex) {
                // With throwErrors false, a failed file is logged and the walk goes on with its
                // siblings.
                if (throwErrors) {
                    throw ex;
                }
                LOG.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Moves each file to the same relative place under dstParent and skips any whose destination
     * path is in ignoreFiles, which must not be null; a skipped directory is not entered. Each
     * file is renamed, and when the rename fails, for example across file systems, it is copied
     * with errors thrown and then deleted. Source directories lose their moved files but are not
     * removed.
     */
    public static void moveRecursive(File src, File dstParent,
            Set<File> ignoreFiles) {
        File dst = new File(dstParent, src.getName());
        LOG.debug("move: " + src + " > " + dst);
        if (ignoreFiles.contains(dst)) {
            LOG.debug("move: ignore: " + dst);
            return; // exclude
        }

        if (!dstParent.exists()) {
            dstParent.mkdirs();
        }

        if (src.isDirectory()) {
            for (File file : src.listFiles()) {
                moveRecursive(file, dst, ignoreFiles);
            }
        } else {
            if (!src.renameTo(dst)) {
                copyRecursive(src, dstParent);
                src.delete();
            }
        }
    }

    /**
     * Appends each segment in order: resolvePath(base, "a", "b") is base/a/b, and with no segments
     * p itself is returned.
     */
    public static File resolvePath(File p, String... path) {
        File retValue = p;
        for (String path1 : path) {
            retValue = new File(retValue, path1);
        }
        return retValue;
    }

    /**
     * Makes destinationFile match the resource and returns whether it matches afterwards. An
     * existing file with the same MD5 is kept and gives true without copying. A differing file is
     * deleted even when overwrite is false, in which case false is returned and no file remains;
     * with overwrite true the resource is written and true is returned. A missing file gives true
     * only when overwrite allows the copy. A null URL raises IOException undeclared.
     */
    @SneakyThrows
    public static boolean updateFromResource(File destinationFile, URL resUrl,
            boolean overwrite) {
        boolean retValue;
        if (null == resUrl) {
            throw new IOException("Invalid URL for resource: "
                    + destinationFile.getName());
        }
        boolean differentVersions = true;
        boolean canCopy;
        if (destinationFile.exists()) {
            byte md5_1[] = md5(destinationFile);
            InputStream resIs = resUrl.openStream();
            byte md5_2[];
            try {
                md5_2 = md5(resIs);
            } finally {
                closeQuietly(resIs);
            }
            differentVersions = !Arrays.equals(md5_1, md5_2);
            if (differentVersions) { //ensure latest version is used
                deleteFile(destinationFile);
            }
        }
        canCopy = differentVersions && overwrite;
        if (canCopy) {
            InputStream resIs = resUrl.openStream();
            try {
                copyStreamToFile(resIs, destinationFile);
            } finally {
                closeQuietly(resIs);
            }
            differentVersions = false;
        }
        retValue = !differentVersions;
        return retValue;
    }

    /**
     * Deletes files in the log directory whose names start with the active log's name, except the
     * last ten in path order. After sorting, the first length minus ten entries are visited and
     * the active log itself is skipped; with 13 matching files, indices 0 to 2 are visited. Any
     * Throwable is logged, so no failure leaves this method.
     */
    public static void cleanupLogFiles() {
        try {
            File logFile = getLogFile();
            if (logFile == null) {
                return;
            }
            File rootPath = logFile.getParentFile();
            if (rootPath == null || !rootPath.isDirectory()) {
                return;
            }
            String logName = logFile.getName();
            File[] rotateFiles = rootPath.listFiles(new PrefixFileFilter(logName));
            if (rotateFiles == null || rotateFiles.length == 0) {
                return;
            }

            Arrays.sort(rotateFiles); //sort according to name

            final int maxCount = 10;
            for (int i = 0; i < (rotateFiles.length - maxCount); i++) {
                if (rotateFiles[i].equals(logFile)
                        || !rotateFiles[i].getName().startsWith(logName)) {
                    continue;
                }
                LOG.debug("cleanupLogFiles: file: " + rotateFiles[i]);
                FileUtils.deleteFile(rotateFiles[i]);
            }
        } catch (Throwable ex) {
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the file of the appender named "FILE" only when that appender is a
     * RollingFileAppender and its file exists as a regular file; otherwise null. The cast requires
     * Log4j core to back LogManager.
     */
    public static File getLogFile() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext();
        Configuration cfg = ctx.getConfiguration();
        Appender appender = cfg.getAppender("FILE");
        if (appender != null && (appender instanceof RollingFileAppender)) {
            File logFile = new File(((RollingFileAppender) appender).getFileName());
            LOG.debug("getLogRootFile: " + logFile);
            if (logFile.isFile()) {
                return logFile;
            }
        }
        return null;
    }

    /**
     * Zips the current log file into memory at the highest compression level, passing the log's
     * directory to ZipManager along with it. Returns null when there is no log file or any
     * Throwable occurs.
     */
    public static byte[] zipLog() {
        try {
            File logFile = getLogFile();
            if (logFile == null) {
                return null;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            LinkedHashMap<File, Boolean> zipFiles = new LinkedHashMap<File, Boolean>(
                    Collections.singletonMap(logFile, true));
            ZipManager.getInstance().zipFiles(logFile.getParentFile(), zipFiles,
                    bos, 9 /*best compression*/, false, null, null);
            byte[] retValue = bos.toByteArray();
            LOG.debug("zipLog: size: " + retValue.length);

            return retValue;
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Reads a classpath resource line by line and rejoins the lines with CRLF whatever the
     * original line endings were, so non-empty text always ends with CRLF. Errors, including a
     * missing resource or an unknown encoding, are logged, and the text read so far is returned,
     * or an empty string if none.
     */
    public static String readResourceText(String resourcePath, String encoding) {
        StringBuffer retValue = new StringBuffer();
        InputStream inStream = null;
        BufferedReader buffReader = null;
        try {
            inStream = FileUtils.class.getResourceAsStream(resourcePath);
            buffReader = new BufferedReader(new InputStreamReader(inStream, encoding));
            String line = null;
            while ((line = buffReader.readLine()) != null) {
                retValue.append(line).append("\r\n");
            }
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);
        } finally {
            closeQuietly(inStream);
        }
        return retValue.toString();
    }

    /**
     * Computes a single MD5 over all named classpath resources read in argument order, so
     * reordering them changes the result, which is returned through StringUtilities.hex. For a
     * missing resource, is is null and the read throws NullPointerException.
     */
    @SneakyThrows
    public static String resourcesMd5(String... resources) {
        String retValue;
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] b = new byte[4096];
        int c;
        InputStream is;
        for (String s : resources) {
            LOG.debug("digest: " + s);
            is = FileUtils.class.getResourceAsStream(s);
            try {
                while ((c = is.read(b)) != -1) {
                    md.update(b, 0, c);
                }
            } finally {
                closeQuietly(is);
            }
        }
        retValue = StringUtilities.hex(md.digest());
        return retValue;
    }

    /**
     * Return path with ASCII name (RFC-3986)
     *
     * @param original
     * @param dstPath
     * @return
     * @throws URISyntaxException
     */
    public static File copyAsciiSafe(File original, File dstPath) throws URISyntaxException {
        //RFC-3986 safe
        URI u = new URI(null, original.getName(), null);
        // The multi-argument URI constructor quotes illegal ASCII characters but keeps other
        // Unicode characters, while toASCIIString percent-encodes those as UTF-8, so the two
        // strings differ only for non-ASCII names. "līgums.pdf" is copied as "l%C4%ABgums.pdf",
        // while "my file.pdf" is returned unchanged.
        if (u.toString().equals(u.toASCIIString())) {
            return original; //ASCII safe
        }

        dstPath.mkdirs();
        File destFile = new File(dstPath, u.toASCIIString());
        copyFile(original, destFile);
        return destFile;
    }

    /**
     * Tests writability by creating a temporary file in path and writing eight zero bytes to it.
     * The test file is deleted in the finally block, and any failure, including a missing
     * directory, is logged as a warning and gives false.
     */
    public static boolean hasWritePermission(File path) {
        LOG.debug("hasPermissionToWrite: " + path);
        File tmpFile = null;
        try {
            tmpFile = File.createTempFile("temp", SystemUtils.isWindows ? ".tmp" : ".tmp", path);
            LOG.debug("hasPermissionToWrite: temp: " + tmpFile);
            copyStreamToFile(new ByteArrayInputStream(new byte[8]), tmpFile);
            return true;
        } catch (Exception ex) {
            LOG.warn(ex.getMessage(), ex);
        } finally {
            deleteFile(tmpFile);
        }
        return false;
    }

    /**
     * For example "a:b?.pdf" becomes "a_b_.pdf".
     */
    public static String sanitizeFileName(String fileName) {
        // Replacing forbidden file system characters:
        // \ / : * ? " < > |
        // With underscore: _
        return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
