package lv.synerix.signanywhere.dialog;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FX dialog which is centered on its parent window (center-on-screen if parent is unavailable) and returns a result
 * when closed.
 */
public abstract class ResultDialog<V> extends StageDialog
{

	static final Logger log = LogManager.getLogger(ResultDialog.class);

	final Object lock = new Object();


	public abstract V getResult();


	public void centerDialog()
	{
		center();
	}

	/**
	 * Opens/shows dialog and waits user response to return result.
	 * 
	 * @param stage parent window
	 */
	public V showAndGetResult(Stage stage)
	{
		Runnable runnable = new ShowAndWaitTask(this, stage);

		// On the FX thread the task runs inline, and showAndWait blocks in a nested event loop.
		if (Platform.isFxApplicationThread()) {
			// safe to run
			log.debug("run");
			runnable.run();
		}
		else {
			// fall back -- lock and wait to prevent further execution until close
			log.debug("runLater");
			Platform.runLater(runnable);

			// Off the FX thread, the caller blocks on lock until the task or close calls
			// notifyAll. An interrupt is logged and the result is read anyway.
			synchronized (lock) {
				try {
					log.debug("wait...");
					lock.wait(); // implementation depends on notifyAll
				}
				catch (Exception ex) {

					log.error(ex.getMessage(), ex);

				}
			}
		}

		log.debug("done");
		// The result is read after the window has closed.
		return getResult();
	}


	@Override
	public void close()
	{
		// wake up a caller waiting in showAndGetResult
		log.debug("close...");
		// Closing also ends showAndWait in ShowAndWaitTask, which notifies again; an extra
		// notification wakes no one.
		stage.close();
		synchronized (lock) {
			log.debug("notifyAll");
			lock.notifyAll();
		}
	}

}
