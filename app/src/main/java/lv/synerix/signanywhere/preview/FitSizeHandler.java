/*
 * Action handler for the fit-to-size toggle: after each click it reads whether that toggle is
 * selected and applies the matching fit to the panel.
 */
package lv.synerix.signanywhere.preview;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Selecting gives FIT_SIZE. Deselecting the active toggle gives FIT_NONE.
 */
class FitSizeHandler implements EventHandler<ActionEvent> {

    final PreviewPanel panel;
    final PreviewControls controls;
    
    FitSizeHandler(PreviewControls controls, PreviewPanel panel) {
        this.controls = controls;
        this.panel = panel;
    }
    
    public void onFitSize(ActionEvent event) {
        // FIT_SIZE and FIT_NONE both make setFit pass the screen's visual bounds, so switching
        // between them may only refit the shown image.
        panel.setFit(controls.fitSizeButton.isSelected() ? PreviewFit.FIT_SIZE : PreviewFit.FIT_NONE);
    }

    @Override
    public void handle(ActionEvent event) {
        onFitSize(event);
    }

}
