/*
 * Wraps an AppLauncher run as a Runnable: running it creates a launcher from the stored arguments
 * and launches it on the stored stage, on whichever thread runs it.
 */
package lv.synerix.signanywhere;

import javafx.stage.Stage;

import lv.synerix.signanywhere.launcher.AppLauncher;
import lv.synerix.signanywhere.launcher.LaunchArguments;

class LauncherRunnable implements Runnable {

    final LaunchArguments arguments;
    final Stage stage;
    final SignAnywhere application;

    LauncherRunnable(SignAnywhere application, LaunchArguments arguments, Stage stage) {
        this.application = application;
        this.arguments = arguments;
        this.stage = stage;
    }

    @Override
    public void run() {
        AppLauncher.create(arguments).launch(stage);
    }
}
