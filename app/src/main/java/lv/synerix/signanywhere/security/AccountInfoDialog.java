package lv.synerix.signanywhere.security;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.FormGrid;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountInfoDialog extends StageDialog {
	
	private static Logger LOG = LogManager.getLogger(AccountInfoDialog.class);
	
    private Button closeButton;
	private TextField nameField;
    
	/**
	 * Returns only after the window is closed, because initStage ends with showAndWait.
	 */
	public static void show(Stage owner) {
		AccountInfoDialog dlg = new AccountInfoDialog();
		dlg.initStage(owner, Modality.APPLICATION_MODAL);
	}
	
	@Override
	protected void initStage(Stage owner, Modality modality) {
		super.initStage(owner, modality);

		stage.setTitle("Konta informācija");
		stage.setWidth(450);
		stage.setHeight(450);
		
        FormGrid bodyPane = new FormGrid();
        bodyPane.addSectionHeader("Konta informācija", false);
        VBox.setVgrow(bodyPane, Priority.ALWAYS);
        
        // Reading the selected profile can write the default profile id back to AppPreferences
        // when no valid id is stored.
        SigningProfile profile = SigningProfileStore.getSelectedProfile();
        
        nameField = bodyPane.addInput("Nosaukums");
        nameField.setText(profile.getName());
        
        closeButton = new Button("Aizvērt");
		closeButton.setMinWidth(80);
		closeButton.setCancelButton(true);
		closeButton.setOnAction(new AccountCloseHandler(this));

        HBox buttonBar = new HBox(5.0);
        buttonBar.setAlignment(Pos.CENTER_RIGHT);
        buttonBar.getStyleClass().add("button-pane");
        buttonBar.setPadding(new Insets(10.0));
        buttonBar.getChildren().addAll(closeButton);
        VBox mainPane = new VBox();
        mainPane.getChildren().addAll(bodyPane, buttonBar);
        mainPane.getStyleClass().add("SA_THEME");	// inlude css stylesheet as class
		Scene dialogScene = new Scene(mainPane);
		dialogScene.getStylesheets().add(StyleNames.getStylesheetUrl());
		stage.setScene(dialogScene);
		// Unlike PinChangeDialog, this initStage shows the window itself and blocks here.
		// Calling it again would show the window again.
		stage.showAndWait();
	}
	
	@Override
	public void dismiss() {
		stage.close();
	}
}
