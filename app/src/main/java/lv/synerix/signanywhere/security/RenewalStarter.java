/*
 * Runnable queued by Legacy5gRenewalDialog that calls the dialog's initTokens on the FX thread.
 */
package lv.synerix.signanywhere.security;

class RenewalStarter implements Runnable {

	final Legacy5gRenewalDialog dialog;

	RenewalStarter(Legacy5gRenewalDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.initTokens();
	}
}
