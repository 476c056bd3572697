/*
 * Runs one renewal for Legacy5gRenewalDialog as a NestedLoopTask. compute calls the tool's
 * recertifyStored when useStoredCerts is set, and otherwise recertify with the dialog's phone and
 * email details and their verified flags. Success shows a confirmation message. An error shows a
 * report, unless the token handler was cancelled. Either way, the dialog is closed and its manager
 * refreshed.
 */
package lv.synerix.signanywhere.security;

import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.NestedLoopTask;
import lv.synerix.signanywhere.OverlayProvider;
import lv.synerix.signanywhere.dialog.MessageDialog;

class RecertifyTask extends NestedLoopTask<Boolean> {
	final boolean useStoredCerts;
	final Legacy5gRenewalDialog dialog;
	
	RecertifyTask(Legacy5gRenewalDialog dialog, OverlayProvider host, boolean useStoredCerts) {
		super(host);
		this.dialog = dialog;
		this.useStoredCerts = useStoredCerts;
	}

	public Boolean doRecertify() {
		if(useStoredCerts)
			return dialog.renewalTool.recertifyStored(dialog.tokenHandler);
		else
			return dialog.renewalTool.recertify(dialog.tokenHandler, dialog.verifiedPhone, 
					dialog.verifiedPhonePrefix,
					dialog.phoneVerified, dialog.verifiedEmail, dialog.emailVerified);
	}
	
	/**
	 * The Boolean is not inspected: reaching here means the tool returned, and both of its
	 * recertify methods return true or throw.
	 */
	public void onSuccess(Boolean result) {
		MessageDialog.showMessage(dialog.stage, dialog.stage.getTitle(), LocalizedStrings.getString("Legacy5gRenewalDialog.20"), 1, 1);
		dialog.close();
		dialog.manager.refresh();
	}
	
	@Override
	public void onError(Throwable ex) {
		if(!dialog.tokenHandler.isCancelled()) {
			Legacy5gRenewalDialog.logger.error(ex.getMessage(), ex);
			String title = LocalizedStrings.getString("Legacy5gRenewalDialog.21");
			String message = LocalizedStrings.getString("Legacy5gRenewalDialog.22");
			ErrorReportDialog.showError(dialog.stage, title+"\r\n"+message, ex);
		}
		dialog.close();
		dialog.manager.refresh();
	}

	@Override
	public void onResult(Boolean result) {
		onSuccess(result);
	}

	@Override
	public Boolean compute() {
		return doRecertify();
	}
}
