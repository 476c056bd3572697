/*
 * Refreshes the owning TokenDialog's certificate table and button states on every combo box value
 * change, including the first-entry selection made after a load and the reset when the list is
 * cleared.
 */
package lv.synerix.signanywhere.security;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class TokenSelectionListener implements ChangeListener<TokenEntry> {
	final TokenDialog dialog;
	
	TokenSelectionListener(TokenDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onTokenChanged(ObservableValue<? extends TokenEntry> obs, TokenEntry oldValue, TokenEntry newValue) {
		dialog.updateButtons();
	}

	@Override
	public void changed(ObservableValue<? extends TokenEntry> obs, TokenEntry oldVal, TokenEntry newTok) {
		onTokenChanged(obs, oldVal, newTok);
	}
}
