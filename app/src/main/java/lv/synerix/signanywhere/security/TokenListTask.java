/*
 * Loads the available tokens for TokenDialog. compute gathers them from TokenManager and merges
 * entries that share a serial. succeeded puts the list into the combo box and selects its first
 * entry, and onFailure logs the error and shows it over the dialog's stage.
 */
package lv.synerix.signanywhere.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.TokenManager;
import lv.synerix.signanywhere.DialogHost;
import lv.synerix.signanywhere.Dialogs;
import lv.synerix.signanywhere.Localization;
import lv.synerix.signanywhere.Task2;

class TokenListTask extends Task2 {
	final TokenDialog dialog;
	
	TokenListTask(TokenDialog dialog, DialogHost controller) {
		super(controller);
		this.dialog = dialog;
	}

	public List<TokenEntry>collectTokens() {
		List<CryptoToken> tokens = (List<CryptoToken>) (List) TokenManager.getInstance().getAvailableTokens(true);
		Map<String, TokenEntry> sortedTokens = new HashMap<String, TokenEntry>();
		for (CryptoToken token : tokens) {
			TokenEntry newEntry = new TokenEntry(token);
			// Entries are keyed by serial. A later token with the same serial is merged into the
			// earlier entry, and it replaces that entry only if merge returns false. Because a
			// HashMap holds them, the returned order, and therefore which token selectFirst picks,
			// follows hashing rather than TokenManager's order.
			TokenEntry oldEntry = sortedTokens.get(newEntry.getSerial());
			
			if (oldEntry == null || !oldEntry.merge(newEntry)) {
				sortedTokens.put(newEntry.getSerial(), newEntry);                
			}
		}

		return new ArrayList<TokenEntry>(sortedTokens.values());
	}

	public void populateTokens(List<TokenEntry>tokens) {
		dialog.tokenComboBox.getItems().clear();
		dialog.updateButtons();

		for (int i = 0; i < tokens.size(); i++) {
			dialog.tokenComboBox.getItems().add(i, tokens.get(i));
		}
		
		dialog.tokenComboBox.getSelectionModel().selectFirst();
	}
	
	@Override
	public void onFailure(Throwable e) {
		TokenDialog.LOG.error(e.getMessage(), e);
		Dialogs.showError(dialog.stage, Localization.getString("token.general.error"), e);
	}

	@Override
	public void succeeded(Object result) {
		populateTokens((List<TokenEntry>) result);
	}

	@Override
	public Object compute() {
		return collectTokens();
	}
}
