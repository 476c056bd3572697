package lv.synerix.signanywhere.security;

import java.text.MessageFormat;

import lv.synerix.signanywhere.DialogHost;
import lv.synerix.signanywhere.Dialogs;
import lv.synerix.signanywhere.Localization;
import lv.synerix.signanywhere.Task2;

/**
 * Requests a verification code for the dialog's contact.
 */
class VerificationCodeTask extends Task2 {

	final TokenCallbackHandler handler;
	final boolean closeOnError;
	final ContactVerificationDialog dialog;

	VerificationCodeTask(ContactVerificationDialog dialog, DialogHost dh, TokenCallbackHandler handler,
			boolean closeOnError) {
		super(dh);
		this.dialog = dialog;
		this.handler = handler;
		this.closeOnError = closeOnError;
	}

	public String fetchCode() {

		XraServiceClient session = dialog.parentDialog.getRenewalTool().createSession(handler);
		if (dialog.isPhone) {
			return session.requestEmailCode(dialog.contact);
		} else {
			return session.requestSmsCode(dialog.contact);
		}
	}


	public void onCodeSent(String code) {

		dialog.verifiedContacts.add(code);
		String messageFormat;
		if (dialog.isPhone) {
			messageFormat = Localization.get("ContactVerificationDialog.4");
		} else {
			messageFormat = Localization.get("ContactVerificationDialog.5");
		}
		String message = MessageFormat.format(messageFormat, dialog.contact);
		dialog.statusLabel.setText(message);
		dialog.codeField.requestFocus();
	}

	@Override
	public void onError(Throwable e) {

		if (!handler.isCancelled()) {
			ContactVerificationDialog.logger.error(e.getMessage(), e);
			Dialogs.showError(dialog.window, Localization.get("ContactVerificationDialog.6"), e);
		}
		if (closeOnError) {
			dialog.close();
		}
	}
	
	@Override
	public void onResult(Object result) {
		onCodeSent((String) result);
	}

	@Override
	public Object execute() {
		return fetchCode();
	}
}
