/*
 * Resolves where the application keeps its files and stores small binary preferences as files. The
 * home directory is chosen once, lazily, by trying user.home, then the USERPROFILE variable, then
 * java.io.tmpdir; each candidate is kept only if it exists or can be created, is a directory and
 * accepts a probe temp file. The app directory is .euso/<bundle name> under that home, with tmp
 * and prefs subfolders. Temp folders go under java.io.tmpdir when it passes the same check, or
 * under the app directory otherwise, and are named with a suffix fixed for the whole run.
 */
package lv.synerix.signanywhere;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lv.synerix.signanywhere.util.FileUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AppDirectories {

    private static final Logger logger = LogManager.getLogger(AppDirectories.class);
    /**
     * Null until the first getHomeDir call, then reused; reads and writes happen under the class
     * lock.
     */
    private static File sHomeDir;
    /**
     * This same list object is returned by getTempFiles and passed to FileUtils.deleteFile by
     * cleanupTempFiles, so entries callers add reach that cleanup.
     */
    private static List<File> tempFiles = new ArrayList<>();
    /**
     * Computed once at class initialization, so every getAppTemp call in this run shares one base
     * folder name, e.g. "<bundle>_123456789".
     */
    private static final String runSuffix = "_" + System.nanoTime();

    /**
     * The create flag only governs this folder; the first call still resolves the home directory,
     * which may create directories and write a probe file.
     */
    public static File getAppDir(boolean create) {
        File homeDir = getHomeDir();
        File generalDir = new File(homeDir, ".euso");
        File dir = new File(generalDir, SignAnywhere.getBundleName());
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File getTempFile(boolean create) {
        return getAppTemp(create, false);
    }

    public static File getTmpDir(boolean create) {
        File dir = getAppDir(create);
        File tmpDir = new File(dir, "tmp");
        if (create && !tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        return tmpDir;
    }

    /**
     * Example: tmpdir "/tmp", bundle "App", run suffix "_42" gives "/tmp/App_42"; with suffix=true
     * the result is "/tmp/App_42/temp_<nanoTime>". Each call re-validates java.io.tmpdir,
     * including its probe write.
     */
    public static File getAppTemp(boolean create, boolean suffix) {
        String tmpProp = System.getProperty("java.io.tmpdir");
        File tmpPropDir = validateDir(tmpProp);
        File dir = null;
        if (tmpPropDir != null) {
            dir = new File(tmpPropDir, SignAnywhere.getBundleName() + runSuffix);
        } else {
            dir = new File(getAppDir(create), "Temp" + runSuffix);
        }
        // The nested name comes from the current nanoTime, so separate calls get separate
        // subfolders under the shared run folder.
        if (suffix) {
            dir = new File(dir, "temp_" + System.nanoTime());
        }
        if (create && !dir.exists()) {
            dir.mkdirs();
        }
        logger.debug("getAppTemp: " + dir.getAbsolutePath());
        return dir;
    }

    public static List<File> getTempFiles() {
        return tempFiles;
    }

    /**
     * Passes create=false so the folder is not created just to be deleted.
     */
    public static void cleanupTempFiles() {
        FileUtils.deleteFile(getTempFile(false), tempFiles);
    }

    public static void cleanupTmpDir()
    {
        // The cast selects the deleteFile overload that takes a list, with no extra list given.
        FileUtils.deleteFile(getTmpDir(false), (List<File>) null);
    }

    /**
     * Resolving under the class lock means concurrent first calls resolve only once; later calls
     * return the cached directory without checking it again.
     */
    private static File getHomeDir() {
        File homeDir;
        synchronized (AppDirectories.class) {
            if (AppDirectories.sHomeDir == null) {
                AppDirectories.sHomeDir = resolveHomeDir();
            }
            homeDir = AppDirectories.sHomeDir;
        }
        return homeDir;
    }

    /**
     * The RuntimeException thrown when every candidate fails propagates out of getAppDir and
     * everything built on it.
     */
    private static File resolveHomeDir() {
        String userDir = System.getProperty("user.home");
        File dir = validateDir(userDir);
        if (dir != null) {
            return dir;
        }

        String userProfile = System.getenv("USERPROFILE");
        dir = validateDir(userProfile);
        if (dir != null) {
            return dir;
        }

        dir = validateDir(System.getProperty("java.io.tmpdir"));
        if (dir != null) {
            return dir;
        }

        throw new RuntimeException("Could not resolve user home directory!");
    }

    /**
     * Returns null for null or empty input, for a path that cannot be created or is not a
     * directory, and when the probe write throws; exceptions are logged rather than rethrown. A
     * missing directory is created as a side effect.
     */
    private static File validateDir(String path) {
        logger.debug("validateUserDir: path: " + path);
        if (path == null || path.length() == 0) {
            return null;
        }
        try {
            File dir = new File(path);
            logger.debug("validateUserDir: file: " + dir.getAbsolutePath());
            if (!dir.exists()) {
                boolean mkdir = dir.mkdirs();
                if (!mkdir) {
                    logger.debug("validateUserDir: could not mkdirs: " + path);
                    return null;
                }
            }
            if (!dir.isDirectory()) {
                return null;
            }
            // probe that the directory is writable
            File file = File.createTempFile("temp", ".tmp", dir);
            // Removes the probe so a successful check leaves no file behind.
            file.delete();
            return dir;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Overwrites the file named by the key, creating the app and prefs folders first if needed.
     */
    public static void putPref(String key, byte[] data) throws IOException {
        File file = getPrefFile(key, true);
        FileUtils.copyStreamToFile(new ByteArrayInputStream(data), file);
    }

    /**
     * Uses create=true, so reading a key also ensures the prefs folder exists; the whole file is
     * read into memory.
     */
    public static byte[] getPref(String key) throws IOException {
        File file = getPrefFile(key, true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        FileUtils.copyFileToStream(file, output);
        byte[] b = output.toByteArray();
        return b;
    }

    public static void removePref(String key) {
        // create=false so removing a preference never creates folders.
        File file = getPrefFile(key, false);
        FileUtils.deleteFile(file);
    }

    /**
     * The key is URL-encoded as UTF-8 and then lower-cased with Locale.US, so "Pdf Reason" maps to
     * the file "pdf+reason". Keys that differ only in case share one file. Locale.US keeps the
     * lower-casing independent of the default locale. Encoding failures are logged and rethrown as
     * RuntimeException.
     */
    private static File getPrefFile(String key, boolean create) {
        File dir = getAppDir(create);
        File prefDir = new File(dir, "prefs");
        if (create && !prefDir.exists()) {
            prefDir.mkdirs();
        }
        try {
            String enc = URLEncoder.encode(key, "UTF-8");
            File file = new File(prefDir, enc.toLowerCase(Locale.US));
            return file;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }
}
