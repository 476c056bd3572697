/*
 * Shows the remove overlay when the pointer enters the preview, but only while the panel holds a
 * file, which it reads through the package-private field; an empty preview offers nothing to
 * remove.
 */
package lv.synerix.signanywhere;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

class PreviewMouseEnteredHandler implements EventHandler<MouseEvent> {

    final BorderPane pane;
    final SignerImagePreviewPanel panel;

    PreviewMouseEnteredHandler(SignerImagePreviewPanel panel, BorderPane pane) {
        this.panel = panel;
        this.pane = pane;
    }

    @Override
    public void handle(MouseEvent event) {
        if (this.panel.file != null) {
            pane.setVisible(true);
        }
    }
}
