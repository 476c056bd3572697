package lv.synerix.signanywhere;

import lv.synerix.signanywhere.security.CertificateRow;
import lv.synerix.signanywhere.security.CertificateStatusDialog;

/**
 * The {@link DocHandlerRunnable} shows the certificate status dialog for the
 * given row when called.
 */
class DocHandlerRunnable implements Runnable {

	/**
	 * Shows a dialog, so it must run on the FX thread. The owning task's document handler supplies
	 * the parent stage.
	 */
	DocHandlerRunnable(CertificateCheckTask parent, CertificateRow row) {
		this.owner = parent;
		this.request = row;
	}

	@Override
	public void run() {
		final String msg = LocalizedStrings.getString("DocHandler.1");
		CertificateStatusDialog.show(owner.owner.controller.getStage(), msg, request);
	}

	final CertificateRow request;
	final CertificateCheckTask owner;

}
