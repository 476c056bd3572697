/*
 * Task behind ContactVerificationDialog that asks the renewal service for a verification code and
 * records it. compute opens a session from the parent dialog's renewal tool and requests an email
 * or SMS code for the dialog's contact. onResult stores the returned code in the dialog's
 * sentCodes and shows where it was sent.
 */
package lv.synerix.signanywhere.security;

import java.text.MessageFormat;

import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.NestedLoopTask;
import lv.synerix.signanywhere.OverlayProvider;

/**
 * Requests a verification code for the dialog's contact.
 */
class VerificationCodeTask extends NestedLoopTask<String> {

	final CryptoTokenHandler handler;
	final boolean closeOnError;
	final ContactVerificationDialog dialog;

	VerificationCodeTask(ContactVerificationDialog dialog, OverlayProvider dh, CryptoTokenHandler handler,
			boolean closeOnError) {
		super(dh);
		this.dialog = dialog;
		this.handler = handler;
		this.closeOnError = closeOnError;
	}

	public String fetchCode() {

		XraServiceClient session = dialog.parentDialog.getRenewalTool().createSession(handler);
		if (dialog.isEmail) {
			return session.requestEmailCode(dialog.contact);
		} else {
			return session.requestSmsCode(dialog.contact);
		}
	}


	public void onCodeSent(String code) {

		dialog.sentCodes.add(code);
		String messageFormat;
		if (dialog.isEmail) {
			messageFormat = LocalizedStrings.getString("ContactVerificationDialog.4");
		} else {
			messageFormat = LocalizedStrings.getString("ContactVerificationDialog.5");
		}
		// The contact fills the {0} placeholder of the localized message.
		String message = MessageFormat.format(messageFormat, dialog.contact);
		dialog.statusLabel.setText(message);
		dialog.codeField.requestFocus();
	}

	@Override
	public void onError(Throwable e) {

		// Errors are shown only when the token handler was not cancelled, so a refused PIN prompt
		// shows no error; closeOnError still decides whether the dialog closes.
		if (!handler.isCancelled()) {
			ContactVerificationDialog.logger.error(e.getMessage(), e);
			ErrorReportDialog.showError(dialog.stage, LocalizedStrings.getString("ContactVerificationDialog.6"), e);
		}
		if (closeOnError) {
			dialog.close();
		}
	}
	
	@Override
	public void onResult(String result) {
		onCodeSent(result);
	}

	@Override
	public String compute() {
		return fetchCode();
	}
}
