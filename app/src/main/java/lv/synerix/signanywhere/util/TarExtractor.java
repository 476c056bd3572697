/*
 * Extracts tar archives into a directory: on macOS by running the system tar, elsewhere by reading
 * entries with Commons Compress. The Java path rejects any entry that would resolve outside the
 * destination, and it copies each file's owner permission bits onto the extracted file.
 */
package lv.synerix.signanywhere.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TarExtractor {

    private static final Logger LOG = LogManager.getLogger(TarExtractor.class);

    /**
     * Bit values within one octal permission digit, as in Unix modes.
     */
    private static final int EXEC_BIT = 1;
    private static final int WRITE_BIT = 2;
    private static final int READ_BIT = 4;

    @SneakyThrows
    public static void untarExternal(File tarFile, File destinationPath){
        // Runs with destinationPath as working directory, so entries land relative to it. Output
        // goes to this process's console. A non-zero exit code or an interrupt raises an
        // IOException.
        ArrayList<String> f = new ArrayList<String>();
        // The archive path is made absolute because the process runs in destinationPath, where a
        // relative path would no longer resolve.
        f.add("/usr/bin/tar");
        f.add("-xf");
        f.add(tarFile.getAbsolutePath());

        ProcessBuilder pr = new ProcessBuilder(f);
        pr.directory(destinationPath);
        pr.inheritIO();
        Process p = pr.start();
        LOG.debug("untar launched wait...");
        try {
            int r = p.waitFor();
            LOG.debug("untar result: " + r);
            if (r != 0) {
                throw new IOException("tar exited with code " + r);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping it, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for tar", e);
        }
    }

    public static void untar(File tarFile, File destinationPath){
        if(SystemUtils.isMac){
            untarExternal(tarFile, destinationPath);
        }
        else{
            untarJava(tarFile, destinationPath);
        }
    }

    @SneakyThrows
    public static void untarJava(File tarFile, File destinationPath) {
        FileInputStream fi = null;
        try {
            fi = new FileInputStream(tarFile);
            final TarArchiveInputStream tis = new TarArchiveInputStream(fi);

            TarArchiveEntry tarEntry = null;
            // getNextTarEntry places the stream at the entry's data, and reads stop at that
            // entry's end, so copyStreamToFile writes one file per entry from the same stream.
            while ((tarEntry = tis.getNextTarEntry()) != null) {
                String name = tarEntry.getName();
                LOG.debug("entry: " + name);
                File xfile = new File(destinationPath, name);
                // isWithin compares canonical paths, so names with "../" that leave the
                // destination abort the whole extraction at the first such entry, and files
                // already written stay in place.
                if (!isWithin(destinationPath, xfile)) {
                    throw new IOException("Entry is outside of the target directory: " + name);
                }
                if (tarEntry.isDirectory()) {
                    xfile.mkdirs();
                } else {
                    File p = xfile.getParentFile();
                    if (!p.isDirectory()) {
                        p.mkdirs();
                    }
                    FileUtils.copyStreamToFile(tis, xfile);
                    int fileMode = tarEntry.getMode();
                    applyFileMode(fileMode, xfile);
                }
            }
        } finally {
            FileUtils.closeQuietly(fi);
        }
    }

    private static boolean isWithin(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = f.getCanonicalPath();
        // The separator is appended so that a sibling such as /data/out2 does not count as inside
        // /data/out; the base itself also counts as within.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }

    /**
     * Only the owner digit is used. Mode 0100755 gives octal "100755", last three digits "755" and
     * owner 7, so the file becomes executable by everyone and writable and readable by its owner;
     * 0644 gives 6, which sets write and read. Bits that are absent are not cleared. A mode below
     * octal 100 has fewer than three digits, and substring throws.
     */
    public static void applyFileMode(int fileMode, File f) {

        String octalMode = Integer.toOctalString(fileMode);

        // first digit of the last three octal digits holds the owner permissions
        int unixFileModeOwner = Integer.valueOf(octalMode.substring(octalMode.length() - 3).substring(0, 1));
        LOG.debug("File: " + f.getAbsolutePath() + " filemode " + octalMode);
        if ((unixFileModeOwner & EXEC_BIT) == EXEC_BIT) {
            f.setExecutable(true, false);
        }
        if ((unixFileModeOwner & WRITE_BIT) == WRITE_BIT) {
            f.setWritable(true, true);
        }
        if ((unixFileModeOwner & READ_BIT) == READ_BIT) {
            f.setReadable(true, true);
        }
    }

}
