/*
 * Calls a native Windows library for two operations. elevateAndWait runs a command elevated and
 * waits for its result code. sendMessage passes a message and a list of files to a native target.
 * Each call first loads the library once per JVM, taken from the installation's app/lib/native
 * folder or else extracted from a bundled resource into the app directory. Failures surface
 * differently: elevateAndWait returns -1, while sendMessage throws a SignAnywhereException with
 * code 21.
 */
package lv.synerix.signanywhere.installer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lv.synerix.signanywhere.AppDirectories;
import lv.synerix.signanywhere.SignAnywhereException;
import lv.synerix.signanywhere.util.FileUtils;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class WindowsLauncher {
    private final static Logger LOG = LogManager.getLogger(WindowsLauncher.class);

    /**
     * Set only after System.load succeeds, and read and written under the class lock in
     * loadNativeLibrary.
     */
    private static boolean loaded = false;

    /**
     * Both natives are bound by the loaded signanywhere.dll, so they can be called only after
     * loadNativeLibrary.
     */
    private static native int jniElevateAndWait(String executable, String params, String workingDir);

    private static native long jniSendMessage(String target, String message, String[] fileNames, String[] filePaths);

    /**
     * Library loading sits outside the try, so its UnsatisfiedLinkError reaches the caller instead
     * of becoming -1. The first element is the executable, and the rest are joined with single
     * spaces as given. For example, -a and "b c" become -a "b c" and then, after escaping, -a \"b
     * c\".
     */
    public static int elevateAndWait(List<String> command, File workingDir) {
        loadNativeLibrary();

        try {
            String executable = command.get(0);
            String params = "";
            for (int i = 1; i < command.size(); i++) {
                params += command.get(i) + " ";
            }

            // replace quotes with escaped quotes
            params = params.trim().replaceAll("\"", "\\\\\"");
            String workingDirStr = workingDir.getAbsolutePath();

            LOG.debug("elevateAndWait...");
            int res = jniElevateAndWait(executable, params, workingDirStr);
            LOG.debug("elevateAndWait result: " + res);

            return res;
        } catch (Throwable th) {
            LOG.error(th.getMessage(), th);

            return -1;
        }
    }

    /**
     * A null file list sends two empty arrays. Otherwise the name and path arrays are parallel, in
     * the list's order.
     */
    public static void sendMessage(String target, String message, List<File> files) {
        loadNativeLibrary();

        try {
            List<String> fileNames = new ArrayList<>();
            List<String> filePaths = new ArrayList<>();

            if (files != null) {
                fileNames = new ArrayList<>();
                filePaths = new ArrayList<>();

                for (File file : files) {
                    fileNames.add(file.getName());
                    filePaths.add(file.getAbsolutePath());
                }
            }

            LOG.debug("sendMessage...");

            long res = jniSendMessage(
                    target, message,
                    fileNames.toArray(new String[0]), filePaths.toArray(new String[0])
            );

            LOG.debug("sendMessage result: " + res);

            // Native results 0 and 1 count as success. Any other result raises an error whose
            // cause holds the first file name and the Base64 MIME-encoded mail registry info.
            if (res != 0 && res != 1) {
                String logMsg = "result: " + res;

                Map<?, ?> mapaInfo = SystemUtils.getMailRegistryInfo();

                String infoStr = mapaInfo.toString();
                byte[] infoBytes = infoStr.getBytes(StandardCharsets.UTF_8);
                String base64 = Base64.getMimeEncoder().encodeToString(infoBytes);

                String fileName = fileNames.isEmpty() ? "" : fileNames.iterator().next();
                RuntimeException ex = new RuntimeException(fileName + "\r\n" + base64);

                throw new SignAnywhereException(logMsg, ex, 21);
            }
        } catch (Throwable th) {
            LOG.error(th.getMessage(), th);

            // Every failure, including the one raised above, leaves through
            // SignAnywhereException.wrap with code 21.
            throw sneakyThrow(SignAnywhereException.wrap(th, 21));
        }
    }

    /**
     * Synchronized so concurrent first calls load the library only once.
     */
    private static synchronized void loadNativeLibrary() {
        if (loaded) {
            return;
        }

        try {
            File libFile = null;

            // try to load native library from installation lib folder
            try {
                // Any failure while resolving the installation folder is ignored, and the code
                // falls back to the app directory.
                File libDir = FileUtils.resolvePath(AppInstaller.getCurrentRootDir(), "app", "lib", "native");
                libFile = resolveLibFile(libDir, false);
            } catch (Exception ex) { }

            // otherwise extract the library into the app directory
            if (libFile == null) {
                // With create true, a missing architecture folder is created and the library is
                // written from the bundled resource.
                libFile = resolveLibFile(AppDirectories.getAppDir(true), true);
            }

            LOG.debug("load: " + libFile);
            System.load(libFile.getAbsolutePath());
        } catch (Exception ex) {
            LOG.error(ex.getMessage(), ex);

            // Any failure, including a null libFile from both lookups, becomes
            // UnsatisfiedLinkError. loaded stays false, so the next call tries again.
            throw new UnsatisfiedLinkError(ex.getMessage());
        }

        loaded = true;
    }

    /**
     * The folder is win64 when os.arch contains 64, as in amd64, and win32 otherwise, as in x86.
     * The file is returned only when FileUtils.updateFromResource reports true. Otherwise the
     * result is null, which sends loadNativeLibrary to its fallback.
     */
    private static File resolveLibFile(File dir, boolean create) {
        final String ARCH_64 = "win64";
        final String ARCH_X86 = "win32";
        final String LIB_NAME = "signanywhere.dll";

        String arch = System.getProperty("os.arch");
        LOG.debug("resolveLibFile: java.arch: " + arch.toLowerCase());

        String archDir = arch.toLowerCase().contains("64") ? ARCH_64 : ARCH_X86;
        URL res = WindowsLauncher.class.getResource("/native/" + archDir + "/" + LIB_NAME);

        File archNativeDir = new File(dir, archDir);
        if (!archNativeDir.exists() && create) {
            archNativeDir.mkdirs();
        }

        File libFile = FileUtils.resolvePath(archNativeDir, LIB_NAME);
        LOG.debug("resolveLibFile: " + libFile.getAbsolutePath());

        if (FileUtils.updateFromResource(libFile, res, create)) {
            return libFile;
        }

        return null;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

}
