package lv.synerix.signanywhere.security;

/**
 * Posted once the contact verification dialog is built: sends the first code, and closes the
 * dialog if that fails.
 */
class VerificationStarter implements Runnable {

	final ContactVerificationDialog dialog;

	VerificationStarter(ContactVerificationDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.startVerification(true);
	}
}
