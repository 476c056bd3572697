/*
 * Action handler for the license accept button: it records the current license digest as accepted,
 * writes the preferences out, then closes the dialog window.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Handle license accept
 */
class LicenseAcceptHandler implements EventHandler<ActionEvent>  {
    
    final LicenseDialog dialog;
    
    LicenseAcceptHandler(LicenseDialog owner) {
        this.dialog = owner;
    }
    
    @Override
    public void handle(ActionEvent e) {
    	accept(e);
    }
 
	public void accept(ActionEvent e) {
		AppPreferences.setLicenseAccepted(LicenseDialog.licenseDigest);
		AppPreferences.flushPreferencesQuietly();
        dialog.stage.close();
	}
    
}
