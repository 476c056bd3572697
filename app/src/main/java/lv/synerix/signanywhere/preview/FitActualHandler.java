/*
 * Handles clicks on the actual-size toggle of PreviewControls, turning the toggle's selection
 * state after the click into a fit mode for the owning PreviewPanel.
 */
package lv.synerix.signanywhere.preview;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Selecting gives FULL_SIZE. Deselecting the active toggle gives FIT_NONE.
 */
class FitActualHandler implements EventHandler<ActionEvent> {

    final PreviewPanel panel;
    final PreviewControls controls;
    
    FitActualHandler(PreviewControls controls, PreviewPanel panel) {
        this.controls = controls;
        this.panel = panel;
    }
    
    public void onFitActual(ActionEvent event) {
        // Leaving FULL_SIZE for FIT_NONE switches setFit from a 0 x 0 view size back to the screen
        // bounds, so the page can be rendered again.
        panel.setFit(controls.fitActualButton.isSelected() ? PreviewFit.FULL_SIZE : PreviewFit.FIT_NONE);
    }

    @Override
    public void handle(ActionEvent event) {
        onFitActual(event);
    }

}
