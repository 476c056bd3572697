package lv.synerix.signanywhere;

import lv.synerix.signanywhere.security.CertificateRow;
import lv.synerix.signanywhere.security.CertificateStatusDialog;

/**
 * The {@link ShowCertificateStatusRunnable} shows the certificate status dialog for the
 * given row when called.
 */
class ShowCertificateStatusRunnable implements Runnable {

	/**
	 * Shows a dialog, so it must run on the FX thread. The owning task's document handler supplies
	 * the parent stage.
	 */
	ShowCertificateStatusRunnable(CertificateCheckTask parent, CertificateRow row) {
		this.task = parent;
		this.row = row;
	}

	@Override
	public void run() {
		final String msg = LocalizedStrings.getString("DocHandler.1");
		CertificateStatusDialog.show(task.owner.controller.getStage(), msg, row);
	}

	final CertificateRow row;
	final CertificateCheckTask task;

}
