/*
 * Receives page-location, load-completion and failure events from the embedded browser dialog.
 */
package lv.synerix.signanywhere;

public interface BrowserCallback {
	void onLoaded(String location, boolean initial);

	void onError(Throwable e);
}
