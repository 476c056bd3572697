/*
 * Lets Platform.runLater start TokenDialog.loadTokens once the JavaFX event loop reaches it.
 */
package lv.synerix.signanywhere.security;

class LoadTokensRunnable implements Runnable {
	final TokenDialog dialog;
	
	LoadTokensRunnable(TokenDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void run() {
		dialog.loadTokens();
	}
}
