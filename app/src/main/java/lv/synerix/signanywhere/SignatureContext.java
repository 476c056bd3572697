/*
 * Supplies the window that signing dialogs attach to, and builds a card accessor that reports back
 * through the given callback.
 */
package lv.synerix.signanywhere;

import javafx.stage.Stage;

import lv.pasts.eme.smartcard.CardAccessor;
import lv.pasts.eme.smartcard.CardAccessorCallback;

public interface SignatureContext {
	Stage getStage();

	CardAccessor createAccessor(CardAccessorCallback callback);
}
