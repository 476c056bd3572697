/*
 * Forwards the confirm button's action to the panel's listener with the marker converted to a
 * signature in page units; that signature is null when no page with a known width is shown.
 */
package lv.synerix.signanywhere.pdf;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

class ConfirmPositionHandler implements EventHandler<ActionEvent> {

    final SignaturePositionPanel panel;
    
    ConfirmPositionHandler(SignaturePositionPanel panel) {
        this.panel = panel;
    }
    
    public void onConfirm(ActionEvent event) {
        panel.listener.signatureChosen(panel.positionView().buildSignature());
    }

    @Override
    public void handle(ActionEvent event) {
        onConfirm((ActionEvent)event);
    }

}
