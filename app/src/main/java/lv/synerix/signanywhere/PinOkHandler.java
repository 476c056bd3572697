/*
 * OK-button handler for PinDialog that only closes it; since cancelled stays false, getPins reads
 * the entered values from the fields.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Handle pin ok
 */
class PinOkHandler implements EventHandler<ActionEvent>  {
    
    final PinDialog dialog;
    
    PinOkHandler(PinDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void handle(ActionEvent e) {
    	accept(e);
    }
 
	public void accept(ActionEvent e) {
        dialog.close();
	}
    
}
