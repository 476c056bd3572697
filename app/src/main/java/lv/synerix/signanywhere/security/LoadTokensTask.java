/*
 * Lists the available tokens and fills the dialog's token combo box. compute returns the list from
 * loadTokenEntries, and onResult casts it back and hands it to showSlots. onError logs the failure
 * with the dialog's logger and shows an error report over the dialog's stage.
 */
package lv.synerix.signanywhere.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.TokenManager;
import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.NestedLoopTask;
import lv.synerix.signanywhere.OverlayProvider;

class LoadTokensTask
        extends NestedLoopTask {

    final PinAdminDialog dialog;

    LoadTokensTask(PinAdminDialog owner, OverlayProvider overlayProvider) {
        super(overlayProvider);
        dialog = owner;
    }

    public List<TokenEntry> loadTokenEntries() {
        List<CryptoToken> result = TokenManager.getInstance().getAvailableTokens(true);
        // Tokens are grouped by serial. A token whose serial is already stored is offered to the
        // stored entry via mergeWith; if that returns false, put replaces the stored entry.
        // Example: with two tokens A1 and A2 sharing a serial, there is one entry if A2 merges,
        // otherwise only A2 survives.
        Map<String, TokenEntry> tokenEntries = new HashMap<>();
        for (CryptoToken token : result) {
            TokenEntry entry = new TokenEntry(token);
            TokenEntry mergeResult = tokenEntries.get(entry.getSerial());
            if (mergeResult != null && mergeResult.mergeWith(entry)) {
                continue;
            }
            tokenEntries.put(entry.getSerial(), entry);
        }

        // HashMap values have no defined order, so the combo order need not follow the order
        // getAvailableTokens returned.
        List<TokenEntry> entryList = new ArrayList<>(tokenEntries.values());
        return entryList;
    }

    public void showSlots(List<TokenEntry> tokenEntries) {
        // Clearing and running updateControls first empties the table and disables the buttons.
        // selectFirst then changes the combo value, so TokenSelectionListener refreshes the
        // controls for the first token; on an empty list nothing is selected.
        dialog.tokenCombo.getItems().clear();
        dialog.updateControls();
        for (int i = 0; i < tokenEntries.size(); i++) {
            dialog.tokenCombo.getItems().add(i, tokenEntries.get(i));
        }
        dialog.tokenCombo.getSelectionModel().selectFirst();
    }

    @Override
    public void onError(Throwable error) {
        PinAdminDialog.logger.error(error.getMessage(), error);
        ErrorReportDialog.showError(dialog.stage, LocalizedStrings.getString("token.general.error"), error);
    }

    @Override
    public void onResult(Object object) {
        // The unchecked cast holds because compute returns the list built by loadTokenEntries.
        showSlots((List<TokenEntry>) object);
    }

    @Override
    public Object compute() {
        return loadTokenEntries();
    }
}
