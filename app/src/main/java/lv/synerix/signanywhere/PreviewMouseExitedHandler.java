/*
 * Hides the remove overlay whenever the pointer leaves the preview, whether or not a file is set,
 * undoing what the entered handler shows.
 */
package lv.synerix.signanywhere;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

class PreviewMouseExitedHandler implements EventHandler<MouseEvent> {
    final BorderPane pane;
    final SignerImagePreviewPanel panel;
    PreviewMouseExitedHandler(SignerImagePreviewPanel panel, BorderPane pane) {
        this.panel = panel;
        this.pane = pane;
    }
    @Override    
    public void handle(MouseEvent event) {
        this.pane.setVisible(false);
    }
}
