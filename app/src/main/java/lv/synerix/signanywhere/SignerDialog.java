/*
 * Holds a batch progress panel and, in showWindow, places it in a window-modal, non-resizable
 * stage owned by the given window, titled with the application title and styled with the app
 * stylesheet.
 */
package lv.synerix.signanywhere;

import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;

/**
 * Dialog showing batch signing progress, labelled as BatchPanel labels its own progress panel.
 */
class SignerDialog extends StageDialog {
    /**
     * Built by the field initializer, so the panel exists before the constructor body and before
     * any stage.
     */
    BatchProgressPanel contentPanel = new BatchProgressPanel(LocalizedStrings.getString("BatchPanel.0"));

    public SignerDialog() {
        super();
    }
    
    /**
     * The parent's initStage is called before this.stage is configured, and the scene is set
     * before sizeToScene so the window is sized from the panel.
     */
    private void showWindow(Stage owner)
    {
        super.initStage(owner, Modality.WINDOW_MODAL);
        this.stage.setTitle(SignAnywhere.getTitle());
        this.stage.setResizable(false);
        Scene scene = new Scene(this.contentPanel);
        scene.getStylesheets().add(StyleNames.getStylesheetUrl());
        this.stage.setScene(scene);
        this.stage.sizeToScene();
        this.stage.show();
    }
    
    @Override
    public void dismiss() {
    } 
}
