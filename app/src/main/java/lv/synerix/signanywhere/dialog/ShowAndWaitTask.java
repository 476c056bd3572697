/*
 * Runnable that shows a ResultDialog on the FX thread. It creates a window-modal stage, centers
 * it, and blocks in showAndWait until the stage closes. It then notifies the dialog's lock, so a
 * caller waiting in showAndGetResult can read the result.
 */
package lv.synerix.signanywhere.dialog;

import javafx.stage.Modality;
import javafx.stage.Stage;

class ShowAndWaitTask implements Runnable
{

	final Stage stage;
	final ResultDialog dialog;


	ShowAndWaitTask(ResultDialog dialog, Stage stage)
	{
		this.dialog = dialog;
		this.stage = stage;
	}


	@Override
	public void run()
	{
		dialog.initStage(stage, Modality.WINDOW_MODAL);

		ResultDialog.log.debug("showAndWait");
		dialog.centerDialog();
		dialog.stage.showAndWait();

		ResultDialog.log.debug("continue...");

		// The notify also covers closes that do not pass through ResultDialog.close, so a waiting
		// thread still wakes.
		synchronized (dialog.lock) {
			ResultDialog.log.debug("notifyAll");
			dialog.lock.notifyAll();
		}

	}

}
