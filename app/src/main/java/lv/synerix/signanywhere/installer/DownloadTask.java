/*
 * Runs one background step of the update flow, fixed by the manager's state when the task is
 * built: fetching update info when checking, otherwise downloading an upgrade or an update. When
 * the task ends, its callbacks move the manager to its next state, store the check result and hand
 * errors to the dialog or keep a download error in pendingError.
 */
package lv.synerix.signanywhere.installer;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the update check or the download for UpdateManager, depending on the manager state when
 * the task is created, and moves the manager to the next state when the task ends.
 */
class DownloadTask extends Task<UpdateComponent> {

	private static final Logger log = LogManager.getLogger(DownloadTask.class);

	private final UpdateManager manager;
	private final int mode;

	DownloadTask(UpdateManager manager) {
		this.manager = manager;
		// Later state changes do not alter which branch call() and the callbacks take.
		this.mode = manager.getState();
	}

	@Override
	protected UpdateComponent call() {
		if (mode == UpdateManager.STATE_CHECKING) {
			return manager.fetchUpdateInfo(this);
		}
		if (AppInstaller.isUpgradeRequired(manager.getUpdateInfo())) {
			return manager.downloadUpgradeFromServer(this);
		}
		return manager.downloadUpdateFromServer(this);
	}

	@Override
	protected void updateProgress(double workDone, double max) {
		super.updateProgress(workDone, max);
	}

	@Override
	protected void updateMessage(String message) {
		super.updateMessage(message);
	}

	@Override
	protected void succeeded() {
		UpdateComponent result = getValue();
		if (mode == UpdateManager.STATE_CHECKING) {
			manager.updateInfo = result;
			// A check can return a result that carries its own error, which is reported only after
			// the state becomes STATE_RESULT.
			Exception error = result != null ? result.getLastError() : null;
			manager.setState(UpdateManager.STATE_RESULT);
			if (error != null) {
				report(error);
			}
		} else if (result == null) {
			// the download was stopped
			manager.setState(UpdateManager.STATE_RESULT);
		} else {
			manager.setState(UpdateManager.STATE_PENDING_CONFIRM);
		}
	}

	@Override
	protected void failed() {
		// A failed check falls back to idle, while a failed download ends in the result state.
		manager.setState(mode == UpdateManager.STATE_CHECKING ?
				UpdateManager.STATE_IDLE : UpdateManager.STATE_RESULT);
		report(getException());
	}

	@Override
	protected void cancelled() {
		manager.setState(UpdateManager.STATE_RESULT);
	}

	private void report(Throwable error) {
		log.error(error.getMessage(), error);
		// With no dialog open, only download errors are kept in pendingError, and check errors are
		// just logged.
		if (manager.dialog != null) {
			manager.dialog.showError(mode, error);
		} else if (mode == UpdateManager.STATE_DOWNLOADING) {
			manager.pendingError = error;
		}
	}
}
