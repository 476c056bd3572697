/*
 * Refreshes the certificate viewer's field table whenever the selected KeyUsageFlag changes.
 * changed delegates to onValueChanged, which ignores the old and new values and calls
 * updateFieldTable on the owner.
 */
package lv.synerix.signanywhere;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Listeneris `KeyUsageFlag` vērtības izmaiņām.
 *
 */
class FlagChangeListener implements ChangeListener<KeyUsageFlag> {
	
  final CertificateViewer owner;
	
	FlagChangeListener(final CertificateViewer owner) {
		this.owner = owner;
	}

  public void onValueChanged(ObservableValue<? extends KeyUsageFlag> observable, KeyUsageFlag oldValue, KeyUsageFlag newValue) {
    this.owner.updateFieldTable();
  }

  @Override
  public void changed(ObservableValue<? extends KeyUsageFlag> observable, KeyUsageFlag oldValue, KeyUsageFlag newValue) {
    onValueChanged(observable, oldValue, newValue);
  }

}
