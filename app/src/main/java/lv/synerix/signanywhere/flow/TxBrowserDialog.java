/*
 * Browser dialog for TrustedX signing flows. It picks a localized title from the signature flow,
 * and after the base class builds the content pane it schedules one handleUrl("") call on the
 * JavaFX application thread. The callback is cast to TxBrowserCallback for that call, which the
 * constructor's parameter type guarantees.
 */
package lv.synerix.signanywhere.flow;

import javafx.application.Platform;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import lv.synerix.signanywhere.BrowserDialog;
import lv.synerix.signanywhere.LocalizedStrings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TxBrowserDialog extends BrowserDialog {
    private static final Logger LOG = LogManager.getLogger(TxBrowserDialog.class);
    private final SignatureFlow flow;

    /**
     * Only a TxBrowserCallback is accepted, which the cast in createContent depends on.
     */
    public TxBrowserDialog(TxBrowserCallback callback, SignatureFlow flow) {
        super(callback);
        this.flow = flow;
    }

    @Override
    protected String getDialogTitle() {
        // TX_QSEALC uses string key 2, TX_EIDSCAN uses key 3, and every other flow, null included,
        // uses key 0.
        return  flow == SignatureFlow.TX_QSEALC
                ? LocalizedStrings.getString("TxBrowserDialog.2")
                : flow == SignatureFlow.TX_EIDSCAN
                ? LocalizedStrings.getString("TxBrowserDialog.3")
                : LocalizedStrings.getString("TxBrowserDialog.0");
    }

    /**
     * This is a no-op, so calls have no effect on the dialog.
     */
    public void setInteractive(boolean interactive) {
    }

    public void show(Stage owner) {
        // The cast selects the show(Stage, String) overload with no resume URL.
        show(owner, (String) null);
    }

    /**
     * Open initial page.
     * @param ownerStage
     * @param resumeUrl
     */
    @Override
    public void show(Stage ownerStage, String resumeUrl) {
        
        super.show(ownerStage, resumeUrl);
    }

    @Override
    protected  Pane createContent() {
        Pane pane = super.createContent();
        
        // runLater defers the call, so createContent returns the pane before the callback's
        // handleUrl runs on the FX thread.
        Platform.runLater(
                () -> ((TxBrowserCallback) callback).handleUrl(""));
        return pane;
    }    
}
