package lv.synerix.signanywhere.security;

/**
 * Runnable form of refresh, posted with Platform.runLater by refreshLater.
 */
class RefreshLaterRunnable implements Runnable {

    final CertificateChooser dialog;

    RefreshLaterRunnable(final CertificateChooser dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.refresh();
    }
}
