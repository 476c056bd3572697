/*
 * Runs on the JavaFX thread: on first use it builds the owning BrowserDialog's stage, then loads
 * either an HTML string or a URL, and blocks while the dialog is shown. Any failure goes to the
 * dialog's callback. The finally block always wakes threads waiting on the dialog's lock.
 */
package lv.synerix.signanywhere;

import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.eparaksts.util.Stream;

class BrowserTask implements Runnable {
	final Stage stage;
	final boolean htmlContent;
	final String target;
	final BrowserDialog owner;

	BrowserTask(BrowserDialog owner, Stage stage, boolean htmlContent, String target) {
		this.owner = owner;
		this.stage = stage;
		this.htmlContent = htmlContent;
		this.target = target;
	}

	@Override
	public void run() {
		try {
			synchronized (owner) {
				// A null engine means the stage has not been built yet; locking on the owner keeps
				// the setup from running twice.
				if (owner.webEngine == null) {
					Stream.dumpMemory("WebView");
					owner.initStage(stage, Modality.WINDOW_MODAL);
				}
			}
			if (htmlContent) {
				owner.loadContent(target);
			} else {
				owner.loadUrl(target);
			}
			BrowserDialog.logger.debug("showAndWait");
			owner.showCenteredAndWait();
		} catch (Throwable e) {
			owner.callback.onError(e);
		} finally {
			synchronized (owner.lock) {
				BrowserDialog.logger.debug("notifyAll");
				owner.lock.notifyAll();
			}
		}
	}
}
