package lv.synerix.signanywhere.security;

import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.NestedLoopTask;
import lv.synerix.signanywhere.OverlayProvider;

/**
 * Finds the token's certificates for the renewal dialog. Stored renewed certificates go straight
 * to the confirmation; otherwise the name fields are filled from the certificate. A failure
 * closes the dialog.
 */
class RenewalInitTask extends NestedLoopTask<RenewalState> {

	final Legacy5gRenewalDialog dialog;

	RenewalInitTask(Legacy5gRenewalDialog dialog, OverlayProvider host) {
		super(host);
		this.dialog = dialog;
	}

	@Override
	public RenewalState compute() {
		return dialog.renewalTool.initialize(dialog.tokenHandler);
	}

	@Override
	public void onResult(RenewalState state) {
		if (state == RenewalState.CERTS_FOUND) {
			dialog.confirmAndSubmit(true);
		} else {
			dialog.nameField.setText(dialog.renewalTool.givenName);
			dialog.surnameField.setText(dialog.renewalTool.surname);
			dialog.personCodeField.setText(dialog.renewalTool.serialNumber);
		}
	}

	@Override
	public void onError(Throwable ex) {
		if (!dialog.tokenHandler.isCancelled()) {
			Legacy5gRenewalDialog.logger.error(ex.getMessage(), ex);
			ErrorReportDialog.showError(dialog.stage, LocalizedStrings.getString("Legacy5gRenewalDialog.21"), ex);
		}
		dialog.close();
	}
}
