package lv.synerix.signanywhere.preview;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Fades the controls out when the mouse leaves them. applyVisibility keeps pinned controls shown.
 */
class ControlsMouseExitedHandler implements EventHandler<MouseEvent> {

    final PreviewControls controls;

    ControlsMouseExitedHandler(PreviewControls controls) {
        this.controls = controls;
    }

    @Override
    public void handle(MouseEvent event) {
        controls.applyVisibility(false, true);
    }

}
