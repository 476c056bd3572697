/*
 * Action handler for the cancel button of SignaturePositionPanel; handle delegates to onCancel,
 * which reports the end of placement to the panel's listener with no placement.
 */
package lv.synerix.signanywhere.pdf;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

import lv.synerix.signable.PlacementRequest;

/**
 * Cancel is reported as placementChosen(null), so listeners must treat null as "cancelled".
 */
class CancelPositionHandler implements EventHandler<ActionEvent> {

    final SignaturePositionPanel panel;
    
    CancelPositionHandler(SignaturePositionPanel panel) {
        this.panel = panel;
    }
    
    public void onCancel(ActionEvent event) {
        // The listener is read from the panel at click time, so whichever listener the panel holds
        // then is notified.
        panel.listener.placementChosen((PlacementRequest)null);
    }

    @Override
    public void handle(ActionEvent event) {
        onCancel((ActionEvent)event);
    }

}
