/*
 * Handles the OK button of VersionInfoDialog. When the opt-out box is shown and ticked, it stores
 * the current version and digest as accepted and flushes preferences; it then closes the dialog in
 * every case.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;

class DialogOkHandler implements EventHandler<ActionEvent> {

	final CheckBox optOutBox;
	final VersionInfoDialog dialog;

	DialogOkHandler(VersionInfoDialog dialog, CheckBox optOutBox) {
		this.dialog = dialog;
		this.optOutBox = optOutBox;
	}

	@Override
	public void handle(ActionEvent event) {
		if (dialog.showOptOut && optOutBox.isSelected()) {
			AppPreferences.setVersionAccepted(dialog.info.getVersion(), dialog.info.getDigest());
			AppPreferences.flushPreferencesQuietly();
		}
		dialog.dismiss();
	}
}
