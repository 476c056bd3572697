/*
 * Handles the fit-width toggle, converting its selection state after the click into a PreviewPanel
 * fit mode.
 */
package lv.synerix.signanywhere.preview;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Selecting gives FIT_WIDTH. Deselecting the active toggle gives FIT_NONE.
 */
class FitWidthHandler implements EventHandler<ActionEvent> {

    final PreviewPanel panel;
    final PreviewControls controls;
    
    FitWidthHandler(PreviewControls controls, PreviewPanel panel) {
        this.controls = controls;
        this.panel = panel;
    }
    
    public void onFitWidth(ActionEvent event) {
        // Deselecting leaves no toggle selected, because setFit calls selectFit with FIT_NONE, and
        // that matches none of the three buttons, so all are cleared.
        panel.setFit(controls.fitWidthButton.isSelected() ? PreviewFit.FIT_WIDTH : PreviewFit.FIT_NONE);
    }

    @Override
    public void handle(ActionEvent event) {
        onFitWidth(event);
    }

}
