/*
 * Waits 100 ms when SystemUtils.isMac or isLinux is set, then hands task to the JavaFX application
 * thread; on other systems it hands the task over at once. A failed sleep is logged and the task
 * is still posted.
 */
package lv.synerix.signanywhere;

import javafx.application.Platform;

import lv.synerix.signanywhere.util.SystemUtils;

/**
 * Performs operation with a delay.
 */
class DelayedRunnable implements Runnable {

    final Runnable task;
    final SignAnywhere application;

    DelayedRunnable(SignAnywhere application, Runnable task) {
        this.application = application;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            if (SystemUtils.isMac || SystemUtils.isLinux) {
                Thread.sleep(100);
            }
        }
        catch (Exception ex) {
            SignAnywhere.logger.error(ex.getMessage(), ex);
        }
        Platform.runLater(task);
    }
}
