/*
 * Deferred start of token loading: PinAdminDialog.loadTokensLater queues this with
 * Platform.runLater, and run calls loadTokens on the JavaFX thread.
 */
package lv.synerix.signanywhere.security;

class LoadTokensLaterRunnable implements Runnable {

    final PinAdminDialog dialog;

    LoadTokensLaterRunnable(PinAdminDialog owner) {
        super();
        dialog = owner;
    }

    @Override
    public void run() {
        dialog.loadTokens();
    }
}
