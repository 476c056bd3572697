/*
 * Ignores load events and handles errors by logging them and showing an error report dialog.
 */
package lv.synerix.signanywhere;

class NoOpBrowserCallback implements BrowserCallback {
	@Override
	public void onLoaded(String location, boolean initial) {
	}

	@Override
	public void onError(Throwable e) {
		BrowserDialog.logger.error(e.getMessage(), e);
		ErrorReportDialog.showError(null, null, e);
	}
}
