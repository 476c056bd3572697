/*
 * Installs a prepared update for the update dialog through NestedLoopTask. compute() performs the
 * update with the manager's current update info, and onResult() restarts an update check after
 * SUCCESS so the dialog shows the new state. onError() logs the failure and shows an error report
 * over the dialog's stage.
 */
package lv.synerix.signanywhere.installer;

import static lv.synerix.signanywhere.LocalizedStrings.getString;

import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.NestedLoopTask;
import lv.synerix.signanywhere.OverlayProvider;

class UpdateTask extends NestedLoopTask {

	final UpdateManager manager;
	final UpdateDialog dialog;
	
	UpdateTask(UpdateDialog dialog, OverlayProvider host, UpdateManager umgr) {
		super(host);
		this.dialog = dialog;
		this.manager = umgr;
	}
	
	public AppInstaller.UpdateResult performUpdate() {
		return AppInstaller.performUpdate(manager.getUpdateInfo());
	}

	public void applyResult(AppInstaller.UpdateResult result) {
		if (result.equals(AppInstaller.UpdateResult.SUCCESS)) {
			manager.startCheck();
		}
	}

	@Override
	public void onError(Throwable exception) {
		UpdateDialog.log.error(exception.getMessage(), exception);
		ErrorReportDialog.showError(dialog.stage, getString("CheckForUpdateDialog.15"), exception);
	}

	@Override
	public void onResult(Object result) {
		applyResult((AppInstaller.UpdateResult)result);
	}

	@Override
	public Object compute() {
		return performUpdate();
	}

}
