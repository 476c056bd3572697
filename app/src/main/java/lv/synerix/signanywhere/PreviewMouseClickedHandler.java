/*
 * Handles a click on the preview's remove overlay by clearing the panel's file, which shows the
 * placeholder, hiding the overlay, then calling onChanged so a subclass sees the file already
 * null.
 */
package lv.synerix.signanywhere;

import java.io.File;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

class PreviewMouseClickedHandler implements EventHandler<MouseEvent> {
    final BorderPane pane;
    final SignerImagePreviewPanel panel;
    PreviewMouseClickedHandler(SignerImagePreviewPanel panel, BorderPane pane) {
        this.panel = panel;
        this.pane = pane;
    }
    @Override
    public void handle(MouseEvent event) {
        this.panel.setFile((File)null);
        pane.setVisible(false);
        this.panel.onChanged();
    }
}
