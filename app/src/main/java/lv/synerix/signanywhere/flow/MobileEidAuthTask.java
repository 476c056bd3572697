/*
 * Authenticates with a locally connected card on a background thread when the embedded browser
 * reaches a mobile eID URL. It initializes the card and records the card's authentication
 * certificate on the owner. It then signs the request's digest with the authentication key and
 * loads the built HTML response into the browser. Every outcome hands back to the JavaFX thread
 * through Platform.runLater to clear the owner's authInProgress flag, which startMobileEidAuth
 * checks to ignore repeated URLs.
 */
package lv.synerix.signanywhere.flow;

import javafx.application.Platform;
import javafx.concurrent.Task;

import lv.synerix.signable.CardSigner;
import lv.synerix.signanywhere.SmartCardCallback;

class MobileEidAuthTask extends Task<Void> {
    final TxKeyAccessor owner;
    final String authUri;

    MobileEidAuthTask(TxKeyAccessor owner, String authUri) {
        this.owner = owner;
        this.authUri = authUri;
    }

    protected Void call() {
        SmartCardCallback session = new SmartCardCallback(owner.session.getContext(), null, false, false);
        try {
            CardSigner signer = new CardSigner(session.createAccessor(SignatureFlow.SC));

            // A false result from doInitialize counts as the user cancelling card access, so the
            // browser is blanked and closed and no failure is recorded.
            if (signer.doInitialize(false, true)) {
                owner.clientCertificate = signer.getAuthCertificate();
                TokenSigningForm form = new TokenSigningForm(authUri, owner.clientCertificate);

                byte[] digest = form.getDigestInfo();
                //Use the signature algorithm from the request
                String signatureAlgorithm = form.getSignatureAlgorithm();

                byte[] signature = signer.computeSignature(signer.getAuthAlias(), digest, signatureAlgorithm);
                String html = form.buildResponse(signature);
                TxKeyAccessor.LOG.info(html);
                Platform.runLater(() -> {
                    owner.authInProgress = false;
                    owner.browser.loadContent(html);
                });
            } else {
                TxKeyAccessor.LOG.info("Canceled");
                Platform.runLater(() -> {
                    owner.authInProgress = false;
                    owner.browser.loadUrl(null);
                    owner.browser.close();
                });
            }
        } catch (Exception e) {
            // Errors caused by a cancelled card session are not stored in failure, so the waiting
            // caller sees a cancel rather than an exception.
            if (!session.isCancelled()) {
                TxKeyAccessor.LOG.error(e.getMessage(), e);
                owner.failure = e;
            }
            Platform.runLater(() -> {
                owner.authInProgress = false;
                owner.browser.loadUrl(null);
                owner.browser.close();
            });
        }
        return null;
    }
}
