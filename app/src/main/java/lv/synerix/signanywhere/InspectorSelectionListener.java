/*
 * Forwards each change of the InspectorList selection to that list's onSelectionChanged. Only the
 * new item is passed on; the old item and the observable are dropped.
 */
package lv.synerix.signanywhere;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * File list selection: previews the newly selected file.
 */
class InspectorSelectionListener implements ChangeListener<InspectorItem> {

	final InspectorList list;

	InspectorSelectionListener(InspectorList list) {
		this.list = list;
	}

	@Override
	public void changed(ObservableValue<? extends InspectorItem> observable, InspectorItem oldValue,
			InspectorItem newValue) {
		list.onSelectionChanged(newValue);
	}
}
