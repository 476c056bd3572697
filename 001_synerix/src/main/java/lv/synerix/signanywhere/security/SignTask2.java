package lv.synerix.signanywhere.security;

/**
 * Runnable form of startSigning, posted with Platform.runLater by refreshLater.
 */
class SignTask2 implements Runnable {

    final CertificateChooser dialog;

    SignTask2(final CertificateChooser dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.startSigning();
    }
}
