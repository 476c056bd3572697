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

import lv.synerix.signanywhere.FormPane;
import lv.synerix.signanywhere.resource.Stylesheets;
import lv.synerix.signanywhere.ui.DialogBase;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountInfoDialog extends DialogBase {
	
	private static Logger LOG = LogManager.getLogger(AccountInfoDialog.class);
	
    private Button closeButton;
	private TextField nameField;
    
	/**
	 * Returns only after the window is closed, because layoutDialog ends with showAndWait.
	 */
	public static void show(Stage owner) {
		AccountInfoDialog dlg = new AccountInfoDialog();
		dlg.layoutDialog(owner, Modality.APPLICATION_MODAL);
	}
	
	@Override
	protected void layoutDialog(Stage owner, Modality modality) {
		super.layoutDialog(owner, modality);

		dialogStage.setTitle("Konta informācija");
		dialogStage.setWidth(450);
		dialogStage.setHeight(450);
		
        FormPane bodyPane = new FormPane();
        bodyPane.setHeader("Konta informācija", false);
        VBox.setVgrow(bodyPane, Priority.ALWAYS);
        
        // Reading the selected profile can write the default profile id back to SessionRegistry
        // when no valid id is stored.
        SigningProfile profile = SigningProfileStore.getSelectedProfile();
        
        nameField = bodyPane.addField("Nosaukums");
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
		dialogScene.getStylesheets().add(Stylesheets.theme());
		dialogStage.setScene(dialogScene);
		// Unlike PinChangeDialog, this layoutDialog shows the window itself and blocks here.
		// Calling it again would show the window again.
		dialogStage.showAndWait();
	}
	
	@Override
	public void closeDialog() {
		dialogStage.close();
	}
}
