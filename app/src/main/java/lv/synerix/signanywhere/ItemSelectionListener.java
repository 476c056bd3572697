/*
 * Shows the selected table row's display text in the viewer's field value area. changed delegates
 * to onItemSelected.
 */
package lv.synerix.signanywhere;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Elements izvēles listeneris.
 *
 */
class ItemSelectionListener implements ChangeListener<DisplayItem> {
		
  final CertificateViewer owner;
	
	ItemSelectionListener(final CertificateViewer owner) {
		this.owner = owner;
	}

  public void onItemSelected(ObservableValue<? extends DisplayItem> observable, DisplayItem oldValue, DisplayItem newValue) {
    // A cleared selection, which is null, leaves the previous text in place.
    if (newValue != null) {
      this.owner.fieldValueArea.setText(newValue.getDisplayText());
    }
  }

  @Override
  public void changed(ObservableValue<? extends DisplayItem> observable, DisplayItem oldValue, DisplayItem newValue) {
    onItemSelected(observable, oldValue, newValue);
  }
}
