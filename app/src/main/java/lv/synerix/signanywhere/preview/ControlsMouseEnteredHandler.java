package lv.synerix.signanywhere.preview;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Fades the controls in on hover. applyVisibility ignores the request while they are inactive.
 */
class ControlsMouseEnteredHandler implements EventHandler<MouseEvent> {

    final PreviewControls controls;

    ControlsMouseEnteredHandler(PreviewControls controls) {
        this.controls = controls;
    }

    @Override
    public void handle(MouseEvent event) {
        controls.applyVisibility(true, true);
    }

}
