package lv.synerix.signanywhere;

import javafx.application.Platform;

import lv.synerix.signanywhere.security.CertificateRow;
import lv.synerix.signanywhere.security.CertificateStatusMonitor;

/**
 * The {@link CertificateCheckTask} checks the status of the certificate that has just signed and
 * warns the user when its expiry reminder is due.
 */
class CertificateCheckTask extends NestedLoopTask<Boolean> {

	CertificateCheckTask(final DocumentHandler owner, OverlayProvider op, final CertificateRow row) {
		super(op);
		this.owner = owner;
		this.row = row;
	}

	@Override
	public Boolean compute() {
		CertificateStatusMonitor.refreshStatus(row, true);
		return CertificateStatusMonitor.needsNotification(row);
	}

	@Override
	public void onResult(final Boolean due) {
		if (Boolean.TRUE.equals(due)) {
			Platform.runLater(new ShowCertificateStatusRunnable(this, row));
		}
	}

	@Override
	public void onError(final Throwable error) {
		DocumentHandler.LOG.warn(error.getMessage(), error);
	}

	final DocumentHandler owner;
	final CertificateRow row;
}
