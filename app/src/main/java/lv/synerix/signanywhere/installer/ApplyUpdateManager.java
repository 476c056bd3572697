/*
 * Applies an unpacked update to an installation directory and rolls it back if a step fails.
 * applyUpdate either relaunches the application with elevated privileges and the -updatepriv
 * option, or runs performUpdate in this process. The elevated process reaches performUpdate
 * through performUpdateFromLauncher. performUpdate backs up the installation into
 * installDir/backup and stages the new files into installDir/update. It then deletes the old
 * top-level entries and moves the staged ones in, restoring the backup on failure. The single
 * shared instance keeps backupDir, updateDir and ignoredFiles as fields between these private
 * steps.
 */
package lv.synerix.signanywhere.installer;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.SignAnywhere;
import lv.synerix.signanywhere.launcher.LaunchArguments;
import lv.synerix.signanywhere.util.FileUtils;
import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ApplyUpdateManager {
    private final static Logger LOG = LogManager.getLogger(ApplyUpdateManager.class);

    /**
     * Created lazily under the class lock in getInstance, so every caller shares one manager and
     * its fields.
     */
    private static ApplyUpdateManager instance = null;

    /**
     * Both are set by performUpdate and read later by removeOldFiles and cleanupTempDirs. They
     * keep their last values between runs of this singleton.
     */
    private File backupDir = null;
    private File updateDir = null;

    /**
     * Entries are added on each performUpdate and never removed. The HashSet keeps a repeated
     * installDir/system entry only once.
     */
    private Set<File> ignoredFiles = new HashSet<>();

    private ApplyUpdateManager() { }

    public static ApplyUpdateManager getInstance() {
        synchronized (ApplyUpdateManager.class) {
            if (instance == null) {
                instance = new ApplyUpdateManager();
            }

            return instance;
        }
    }

    /**
     * Synchronized on the instance so two updates cannot interleave their use of backupDir,
     * updateDir and ignoredFiles. performUpdateFromLauncher is not synchronized.
     */
    public synchronized void applyUpdate(File installDir, File updateLocation, ProgressListener progressListener) {
        try {
            reportProgress(progressListener, LocalizedStrings.getString("ApplyUpdateManager.0"));

            if (AppInstaller.isMissingDir(installDir)) {
                reportProgress(progressListener, LocalizedStrings.getString("ApplyUpdateManager.1"));

                // In performUpdateFromLauncher the target maps back to installDir and the source
                // to updateLocation.
                List<String> args = new ArrayList<>();
                args.add("-updatepriv");
                args.add(LaunchArguments.formatFileOption("-source", updateLocation));
                args.add(LaunchArguments.formatFileOption("-target", installDir));

                // The command is built from the directory AppInstaller derives from
                // updateLocation, so it starts the executable found there.
                File runDir = AppInstaller.getInstallDirFromUpdateLocation(updateLocation);
                List<String> command = AppInstaller.getExecutableCommand(runDir, args, true);

                int result = PrivilegedLauncher.launchPrivileged(SignAnywhere.getProductName(), command, runDir);

                // Known codes are 5 and 1223 on Windows and 1 on Mac. These become
                // AppInstallerException, which ApplyUpdateTask shows as a plain message. Any other
                // nonzero code becomes a generic RuntimeException, shown as an error report.
                if (result != 0) {
                    boolean error_access_denied = false;
                    boolean error_cancelled = false;

                    if (SystemUtils.isWindows) {
                        error_access_denied = (result == 5);
                        error_cancelled = (result == 1223);
                    } else if (SystemUtils.isMac) {
                        error_cancelled = (result == 1);
                    }

                    if (error_access_denied) {
                        throw new AppInstallerException(LocalizedStrings.getString("ApplyUpdateManager.2"));
                    } else if (error_cancelled) {
                        throw new AppInstallerException(LocalizedStrings.getString("ApplyUpdateManager.3"));
                    }

                    String logMsg = LocalizedStrings.getString("ApplyUpdateManager.4");
                    logMsg = MessageFormat.format(logMsg, String.valueOf(result));
                    throw new RuntimeException(logMsg);
                }

                // The privileged process did the work, so this process skips performUpdate.
                return;
            }

            performUpdate(installDir, updateLocation, progressListener);
        } catch (Throwable th) {
            LOG.error(th.getMessage(), th);

            // sneakyThrow never returns. The throw only satisfies the compiler, while the original
            // exception type reaches the caller unchanged.
            throw sneakyThrow(th);
        }
    }

    /**
     * Entry point for the privileged process. It runs without a progress listener and reduces any
     * failure to -1 after logging it.
     */
    public int performUpdateFromLauncher(LaunchArguments launcherArgs) {
        try {
            performUpdate(launcherArgs.getTargetFile(), launcherArgs.getSourceFile(), null);

            return 0;
        } catch (Throwable th) {
            LOG.error(th.getMessage(), th);

            return -1;
        }
    }

    private void performUpdate(File installDir, File updateLocation, ProgressListener progressListener) {
        try {
            if (installDir == null || !installDir.isDirectory()) {
                throw new IllegalArgumentException("Invalid installDir: " + installDir);
            }

            if (updateLocation == null || !updateLocation.isDirectory()) {
                throw new IllegalArgumentException("Invalid updateLocation: " + updateLocation);
            }

            reportProgress(progressListener, LocalizedStrings.getString("ApplyUpdateManager.7"));

            if (AppInstaller.isMissingDir(installDir)) {
                throw new AppInstallerException(LocalizedStrings.getString("ApplyUpdateManager.8"));
            }

            // The system folder is kept both when old files are deleted and when staged files are
            // moved, because moveRecursive also receives this set.
            ignoredFiles.add(new File(installDir, "system"));
            LOG.debug("performUpdate: ignoreFileList: " + ignoredFiles);

            try {
                reportProgress(progressListener, LocalizedStrings.getString("ApplyUpdateManager.9"));
                backupDir = createBackup(installDir);
                LOG.debug("performUpdate: backupDir: " + backupDir);
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);

                String logMsg = LocalizedStrings.getString("ApplyUpdateManager.11");
                throw new RuntimeException(logMsg, ex);
            }

            try {
                reportProgress(progressListener, LocalizedStrings.getString("ApplyUpdateManager.12"));
                updateDir = stageUpdate(updateLocation, installDir);
                LOG.debug("performUpdate: updateDir: " + updateDir);
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);

                String logMsg = LocalizedStrings.getString("ApplyUpdateManager.14");
                throw new RuntimeException(logMsg, ex);
            }

            // With canThrow true, the first failed delete aborts the loop, and the backup is
            // copied back over whatever remains.
            try {
                reportProgress(progressListener, LocalizedStrings.getString("ApplyUpdateManager.15"));
                removeOldFiles(installDir, true);
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);
                restoreBackup(backupDir, installDir);

                String logMsg = LocalizedStrings.getString("ApplyUpdateManager.16");
                throw new RuntimeException(logMsg, ex);
            }

            try {
                reportProgress(progressListener, LocalizedStrings.getString("ApplyUpdateManager.17"));

                // Each top-level staged entry is moved into installDir, skipping the entries in
                // ignoredFiles.
                for (File file : updateDir.listFiles()) {
                    FileUtils.moveRecursive(file, installDir, ignoredFiles);
                }
            } catch (Exception ex) {
                LOG.error(ex.getMessage(), ex);

                // On a move failure, partly moved files are deleted first, ignoring delete
                // failures, and then the backup is copied back. The backup must still exist here,
                // which is why cleanup happens only afterwards.
                removeOldFiles(installDir, false);
                restoreBackup(backupDir, installDir);

                String logMsg = LocalizedStrings.getString("ApplyUpdateManager.18");
                throw new RuntimeException(logMsg, ex);
            }

            reportProgress(progressListener, LocalizedStrings.getString("ApplyUpdateManager.19"));

            // Both temporary folders are deleted on success. The outer catch deletes them as well,
            // so after a rollback they are also removed before the exception leaves.
            cleanupTempDirs();

        } catch (Throwable th) {
            LOG.error(th.getMessage(), th);
            cleanupTempDirs();

            throw sneakyThrow(th);
        }
    }

    private void reportProgress(ProgressListener progressListener, String message) {
        LOG.debug("progress: " + message);

        if (progressListener != null) {
            progressListener.onProgress(message);
        }
    }

    private void cleanupTempDirs() {
        FileUtils.deleteFile(backupDir);
        FileUtils.deleteFile(updateDir);
    }

    /**
     * Deletes every top-level entry of installDir except the backup folder, the staging folder and
     * the ignored files. With canThrow false it continues past entries that cannot be deleted.
     */
    private void removeOldFiles(File installDir, boolean canThrow) {
        File[] files = installDir.listFiles();

        for (File file : files) {
            boolean ignore = file.equals(backupDir) || file.equals(updateDir) || ignoredFiles.contains(file);

            if (ignore) {
                continue;
            }

            LOG.debug("remove: " + file);

            if (!FileUtils.deleteFile(file) && canThrow) {
                throw new RuntimeException("Failed to remove file: " + file);
            }
        }
    }

    /**
     * The listing is taken after any old backup is removed and before copying starts, so the
     * backup folder never ends up inside itself.
     */
    private File createBackup(File installDir) {
        File backupDir = new File(installDir, "backup");

        if (backupDir.exists()) {
            FileUtils.deleteFile(backupDir);
        }

        File[] files = installDir.listFiles();

        for (File file : files) {
            FileUtils.copyRecursive(file, backupDir);
        }

        return backupDir;
    }

    private void restoreBackup(File backupDir, File installDir) {
        LOG.debug("restoreBackup...");
        File[] files = backupDir.listFiles();

        for (File file : files) {
            FileUtils.copyRecursive(file, installDir, false);
        }
    }

    /**
     * Copies the contents of the directory that AppInstaller derives from updateLocation, not
     * updateLocation itself, into a fresh installDir/update folder.
     */
    private File stageUpdate(File updateLocation, File installDir) {
        File updateDir = new File(installDir, "update");

        if (updateDir.exists()) {
            FileUtils.deleteFile(updateDir);
        }

        File updatesDir = AppInstaller.getInstallDirFromUpdateLocation(updateLocation);

        for (File file : updatesDir.listFiles()) {
            FileUtils.copyRecursive(file, updateDir);
        }

        return updateDir;
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

}
