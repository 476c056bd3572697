/*
 * Passes each new selection in the signature list to that list's onSelectionChanged. The old value
 * and the observable are not used.
 */
package lv.synerix.signanywhere;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Signature list selection: shows the newly selected signature.
 */
class SelectionListener implements ChangeListener<SignatureItem> {

	final SignatureListView list;

	SelectionListener(SignatureListView list) {
		this.list = list;
	}

	@Override
	public void changed(ObservableValue<? extends SignatureItem> observable, SignatureItem oldValue,
			SignatureItem newValue) {
		list.onSelectionChanged(newValue);
	}
}
