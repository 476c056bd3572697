package lv.synerix.signanywhere.security;

import lv.synerix.signanywhere.DialogHost;
import lv.synerix.signanywhere.Localization;
import lv.synerix.signanywhere.Dialogs;
import lv.synerix.signanywhere.Task2;
import lv.synerix.signanywhere.ui.Alerts;

/**
 * Runs either a service renewal or a replay of stored certificates. Either way the dialog closes
 * and the manager refreshes.
 */
class RecertifyTask extends Task2 {
	final boolean useStoredCerts;
	final Legacy5gRenewalDialog dialog;
	
	RecertifyTask(Legacy5gRenewalDialog dialog, DialogHost host, boolean useStoredCerts) {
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
	 * The Boolean result is not inspected, because recertify and recertifyStored return true or
	 * throw.
	 */
	public void onSuccess(Boolean result) {
		Alerts.show(dialog.stage, dialog.stage.getTitle(), Localization.getString("Legacy5gRenewalDialog.20"), null, 1, 1);
		dialog.close();
		dialog.manager.refresh();
	}
	
	@Override
	public void onFailure(Throwable ex) {
		// A cancellation through the token handler closes the dialog without logging or showing an
		// error.
		if(!dialog.tokenHandler.isCancelled()) {
			Legacy5gRenewalDialog.logger.error(ex.getMessage(), ex);
			String title = Localization.getString("Legacy5gRenewalDialog.21");
			String message = Localization.getString("Legacy5gRenewalDialog.22");
			Dialogs.showError(dialog.stage, title+"\r\n"+message, ex);
		}
		dialog.close();
		dialog.manager.refresh();
	}

	@Override
	public void succeeded(Object result) {
		onSuccess((Boolean) result);
	}

	@Override
	public Object compute() {
		return doRecertify();
	}
}
