/*
 * Runs the update on a background thread as a JavaFX Task started by DialogShownHandler. call
 * hands the dialog's directories to ApplyUpdateManager together with a TaskProgressListener. Each
 * progress step therefore becomes a task message, and the dialog label is bound to that message.
 * The success, failure and cancel callbacks run on the JavaFX thread, show the outcome to the user
 * and then end in finish. finish always launches the application with -cleanup for the update
 * directory.
 */
package lv.synerix.signanywhere.installer;

import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.SignAnywhere;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.launcher.LaunchArguments;

class ApplyUpdateTask extends Task<Void> {
    final ApplyUpdateDialog dialog;

    ApplyUpdateTask(ApplyUpdateDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Exceptions from applyUpdate are not caught here, so they move the task into the failed state
     * and trigger failed.
     */
    protected Void runUpdate() {
        TaskProgressListener progressListener = new TaskProgressListener(this);

        ApplyUpdateManager manager = ApplyUpdateManager.getInstance();
        manager.applyUpdate(dialog.installDir, dialog.updateDir, progressListener);

        return null;
    }

    @Override
    protected final Void call() {
        return runUpdate();
    }

    // makes message updates reachable for the progress listener in this package
    @Override
    protected void updateMessage(String message) {
        super.updateMessage(message);
    }

    @Override
    protected final void cancelled() {
        finish(false);
    }

    @Override
    protected final void failed() {
        // AppInstallerException carries a message meant for the user and gets a simple message
        // dialog. Any other throwable gets the full error report.
        Throwable th = getException();
        ApplyUpdateDialog.LOG.error(th.getMessage(), th);

        if (th instanceof AppInstallerException) {
            MessageDialog.showMessage(dialog.stage, dialog.stage.getTitle(), th.getMessage(), 3, 1);
        } else {
            String msg = LocalizedStrings.getString("ApplyUpdateDialog.2");
            ErrorReportDialog.showError(dialog.stage, msg, th);
        }

        finish(false);
    }

    @Override
    protected final void succeeded() {
        finish(true);
    }

    /**
     * Runs for success, failure and cancellation alike. Only success updates the label and shows a
     * confirmation, but every path starts the cleanup process.
     */
    private void finish(boolean success) {
        if (success) {
            String msg = LocalizedStrings.getString("ApplyUpdateDialog.3");
            updateMessage(msg);

            msg = LocalizedStrings.getString("ApplyUpdateDialog.4");
            MessageDialog.showMessage(dialog.stage, dialog.stage.getTitle(), msg, 1, 1);
        }

        List<String> args = new ArrayList<>();
        args.add("-cleanup");
        args.add(LaunchArguments.formatFileOption("-target", dialog.updateDir));

        // Unlike the privileged relaunch in applyUpdate, this command is built with false and runs
        // from installDir.
        boolean launcherCmd = false;
        List<String> command = AppInstaller.getExecutableCommand(dialog.installDir, args, launcherCmd);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(dialog.installDir);

        SignAnywhere.runProcess(builder);
    }

}
