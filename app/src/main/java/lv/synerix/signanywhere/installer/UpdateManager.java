/*
 * Singleton state machine behind update checking, downloading and installation. setState() moves
 * between the idle, checking, result, downloading and pending-confirm states under a lock on the
 * class, and starts a DownloadTask on a new thread for checking and downloading. It then either
 * forwards the new state to an attached UpdateDialog or, with no dialog, applies lifecycle
 * handling to a result. fetchUpdateInfo() and the two download methods take the DownloadTask and
 * fill updateInfo. A dialog attached later picks up the running task and any error left in
 * pendingError.
 */
package lv.synerix.signanywhere.installer;

import static lv.synerix.signanywhere.LocalizedStrings.getString;

import java.io.File;
import java.net.URL;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.stage.Stage;

import lombok.SneakyThrows;
import lv.synerix.signanywhere.AppDirectories;
import lv.synerix.signanywhere.AppPreferences;
import lv.synerix.signanywhere.LifecycleManager;
import lv.synerix.signanywhere.LifecycleManager.LifecycleStatus;
import lv.synerix.signanywhere.LifecycleResult;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.util.FileUtils;
import lv.synerix.signanywhere.util.HttpUtils;
import lv.pasts.eme.util.HttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Update manager.
 */
public final class UpdateManager {

	static final Logger log = LogManager.getLogger(UpdateManager.class);

    //STATES
	public static final int STATE_IDLE = 0;
	public static final int STATE_CHECKING = 1;
	public static final int STATE_RESULT = 2;
	public static final int STATE_DOWNLOADING = 3;
	public static final int STATE_PENDING_CONFIRM = 4;
    
	int state = 0;
	UpdateComponent updateInfo;
	Throwable pendingError;
	private Task<UpdateComponent> updateTask;
	/**
	 * Becomes true at the first dialog attach and is never reset, which turns off automatic
	 * updating on later results for the rest of the run.
	 */
	private boolean hasDialog = false;
	UpdateDialog dialog = null;
	
	private static UpdateManager instance = null;
	
	private UpdateManager() {}
	
	/**
	 * Lazily creates the instance under the same class lock used by setState() and cancelTask().
	 */
	public static UpdateManager getInstance() {
		synchronized (UpdateManager.class) {
			if (instance == null) {
				instance = new UpdateManager();
			}
			return instance;
		}
	}
	
	/**
	 * Attempt to start checking for updates.
	 * Does nothing if already checking or downloading or if a task is running.
	 */
	public void startCheck() {
		setState(STATE_CHECKING);
	}

	/**
	 * Attempt to start downloading an update.
	 * Does nothing if already checking or downloading or if a task is running.
	 */
	public void startDownload()	{
		setState(STATE_DOWNLOADING);
	}
	
	/**
	 * Cancel running download.
	 */
	public void cancelTask() {
		synchronized (UpdateManager.class) {
			if (state == STATE_DOWNLOADING && updateTask != null) {
				Worker.State tks = updateTask.getState();
				if (tks.equals(Worker.State.RUNNING) ||
						tks.equals(Worker.State.SCHEDULED)) {
					updateTask.cancel();
				}
			}		
		}
	}
	
	public void deleteDownloadedFiles() {
		if (updateInfo != null) {
			if (updateInfo.getDownloadFile() != null) {
				FileUtils.deleteFile(updateInfo.getDownloadFile());
			}
			if (updateInfo.getLocalFile() != null) {
				FileUtils.deleteFile(updateInfo.getLocalFile());
			}
		}
	}
	
	/**
	 * Get current state.
	 * @return the state
	 */
	public int getState() {
		return state;
	}

	/**
	 * @return the info
	 */
	public UpdateComponent getUpdateInfo() {
		return updateInfo;
	}
	
	/**
	 * Rejects, with a warning, a request to start checking or downloading while either is in
	 * progress, and rejects any change while a task is running or scheduled. Example:
	 * startDownload() during a check returns at the first test, while setting STATE_RESULT with
	 * the check task still running returns at the second.
	 */
	void setState(int state) {
		log.debug("initState: " + state);

		synchronized (UpdateManager.class) {
			//checking and downloading run in a task
			boolean startTask = false;
			if (state == STATE_CHECKING || state == STATE_DOWNLOADING)	{
				//already checking or downloading
				if (this.state == STATE_CHECKING || 
						this.state == STATE_DOWNLOADING) {
					log.warn("initState: current state: " + this.state);
					return;
				}
				startTask = true;
			}

			//are we not busy now?
			if (updateTask != null) {
				Worker.State tks = updateTask.getState();
				if (tks.equals(Worker.State.RUNNING) ||
						tks.equals(Worker.State.SCHEDULED)) {
					log.warn("initState: current task: " + tks);
					return;
				}
			}
			
			this.state = state;
			// With a dialog attached, the dialog shows the state; without one, a result is handled
			// here.
			if (dialog != null) {
				dialog.updateForState(this.state);
			} else {
				if (this.state == STATE_RESULT && updateInfo != null) {
					LifecycleStatus status = LifecycleStatus.VALID;
					LifecycleResult lr = LifecycleManager.getStatus(updateInfo);
					// Example: a VALID lifecycle, an available update, update type preference 0
					// and no dialog ever attached make the status UPDATING, which is then passed
					// to handleStatus(). A non-VALID lifecycle is instead resolved through
					// resolveStatus().
					if (LifecycleStatus.VALID.equals(lr.status)) {
						if (AppInstaller.isUpdateAvailable(updateInfo) &&
								AppPreferences.getUpdateType() == 0 &&
								!hasDialog) {
							status = LifecycleStatus.UPDATING;
						}
					} else {
						status = LifecycleManager.resolveStatus(lr, false);
					}
					
					//reset error state
					if (updateInfo.getLastError() != null) {
						// Update info carrying an error is dropped so the next result starts
						// without it; the status was already computed from it.
						updateInfo = null;
					}
					if (!LifecycleStatus.VALID.equals(status)) {
						LifecycleManager.handleStatus(status);
					}
				}
			}
			// The task starts only after the state and dialog have been updated, so the dialog
			// already shows the progress pane when the task is bound.
			if (startTask) {
				updateTask = new DownloadTask(this);
				if (dialog != null) {
					dialog.bindTask(updateTask);
				}
				new Thread(updateTask).start();
			}
		}
	}

	/**
	 * Attach dialog to update manager and if update processing is in progress - associate dialog with progress.
	 * Called from Update dialog.
	 * @param dialog the dialog to set
	 */
	protected void attachDialog(UpdateDialog dialog) {
		if (this.dialog != null) {
			//unbind previously attached dialog
			this.dialog.bindTask(null);
		}
		this.dialog = dialog;
		if (dialog != null) {
			this.hasDialog = true;
			// A new dialog is bound only to a task that is still running. A stored error is shown
			// once, as a download error, and then cleared.
			if (updateTask != null && updateTask.isRunning()) {
				dialog.bindTask(updateTask);
			}
			if (pendingError != null) {
				final Throwable error = pendingError;
				pendingError = null;
				Platform.runLater(() -> { dialog.showError(STATE_DOWNLOADING, error); });
			}
		}
	}

	UpdateComponent fetchUpdateInfo(DownloadTask task) {
		/*
		 * Get the update component.
		 */
		return AppInstaller.getUpdateInfoFromServer(true);
	}

	@SneakyThrows
	final UpdateComponent downloadUpdateFromServer(DownloadTask task) {
		// Relies on updateInfo from an earlier check. The downloaded jar is read by
		// AppInstaller.prepareUpdate() and deleted in the finally block whether or not that
		// succeeds, so only the file recorded by the preparation remains.
		URL url = updateInfo.getDownloadUrl();
		log.debug("downloadUpdateFromServer: url: " + url);
		
		File file = null;
		try {
			file = File.createTempFile("update", ".jar", 
					AppDirectories.getAppTemp(true, false));
			log.debug("downloadUpdateFromServer: file: " + file);
			
			HttpUtils.download(url, 
					file, 
					HttpClient.createTrustedSocketFactory(), 
					new DownloadProgressListener(this, task));

			if (task.isCancelled()) {
				return null;
			}
			
			// A negative progress puts the bound progress bar into indeterminate mode while the
			// hash is checked and the update prepared.
			task.updateProgress(-1.0, -1.0);
			// A digest mismatch throws and skips the preparation. SneakyThrows lets checked I/O
			// exceptions from this method propagate undeclared.
			verifyHash(file, updateInfo.getDownloadChecksum());
			
			//take version and file from the prepared update
			UpdateComponent updateComp = AppInstaller.prepareUpdate(file);
			updateInfo.setLatestVersion(updateComp.getLatestVersion());
			updateInfo.setDownloadFile(updateComp.getDownloadFile());
		} finally {
			FileUtils.deleteFile(file);
		}
		
		return updateInfo;
	}

	@SneakyThrows
	final UpdateComponent downloadUpgradeFromServer(DownloadTask task) {
		URL url = updateInfo.getLocalUrl();
		log.debug("downloadUpgradeFromServer: url: " + url);
		
		File file = new File(url.getFile());
		File localDir = AppDirectories.getAppTemp(true, false);
		File chFile = null;

		// Example: a URL ending in setup.msi is saved under exactly that name in the app temp
		// directory. A URL ending in setup.dmg becomes a unique temp file named "upgrade", then a
		// random part, then "setup.dmg".
		if (file.getName().toLowerCase().endsWith(".msi")) {
			chFile = new File(localDir, file.getName());

		} else {
			chFile = File.createTempFile("upgrade", file.getName(), localDir);
		}
		
		log.debug("downloadUpgradeFromServer: file: " + chFile);
		HttpUtils.download(url, 
				chFile, 
				HttpClient.createTrustedSocketFactory(), 
				new DownloadProgressListener(this, task));

		if (task.isCancelled()) {
			FileUtils.deleteFile(chFile);
			return null;
		}
		
		task.updateProgress(-1.0, -1.0);
		verifyHash(chFile, updateInfo.getLocalChecksum());
		updateInfo.setLocalFile(chFile);

		return updateInfo;
	}

	private void verifyHash(File file, String check) {
		String download = UpdateXmlSigner.hashFile(file);
		log.debug("verifyHash:\r\n resolved: " + download + ",\r\n expected: " + check);
		if (!check.equalsIgnoreCase(download)) {
			throw new RuntimeException("Invalid digest: " + download + ", expected: " + check);
		}
	}

	/**
	 * Confirm dialog for update download or installation.
	 * @param stage owner stage to position dialog
	 */
	public boolean confirmAndOpen(Stage stage) {
		// Only a pending installation or a running download prompts; any other state returns false
		// without asking. Returns true, after queuing the update dialog, when the chosen result is
		// 1.
		boolean install = STATE_PENDING_CONFIRM == state;
		if (install || STATE_DOWNLOADING == state) {
			String[] buttons = new String[] { getString("continue"), getString("cancel") };
			String message = install ? 
					getString("CheckForUpdateManager.0") : 
					getString("CheckForUpdateManager.1");
			message += "\r\n" + getString("CheckForUpdateManager.3");
			
			int res = MessageDialog.showMessageWithButtons(stage, 
					getString("CheckForUpdateDialog.0"),
					message, null, 3, 2, buttons);
			if (res == 1) {
				//OPEN UPDATE DIALOG
				Platform.runLater(() -> { UpdateDialog.show(stage); } );
				return true;
			}
		}
		return false;
	}
	
}
