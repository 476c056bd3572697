/*
 * Starts the update once the dialog is shown. It binds the dialog label to a new ApplyUpdateTask's
 * message before starting that task on its own thread, which keeps the JavaFX thread free.
 */
package lv.synerix.signanywhere.installer;

import javafx.event.EventHandler;
import javafx.stage.WindowEvent;

class DialogShownHandler implements EventHandler<WindowEvent> {
    final ApplyUpdateDialog dialog;

    DialogShownHandler(ApplyUpdateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(WindowEvent event) {
        ApplyUpdateTask task = new ApplyUpdateTask(dialog);
        dialog.messageLabel.textProperty().bind(task.messageProperty());

        Thread thread = new Thread(task);
        thread.start();
    }

}
