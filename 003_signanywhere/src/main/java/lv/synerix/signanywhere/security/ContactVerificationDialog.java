package lv.synerix.signanywhere.security;

import java.util.HashSet;
import java.util.Set;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.BusyOverlay;
import lv.synerix.signanywhere.DialogHost;
import lv.synerix.signanywhere.FormPane;
import lv.synerix.signanywhere.Localization;
import lv.synerix.signanywhere.resource.Stylesheets;
import lv.synerix.signanywhere.ui.Alerts;
import lv.synerix.signanywhere.ui.DialogBase;
import lv.synerix.signanywhere.ui.NumericField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContactVerificationDialog extends DialogBase implements EventHandler<ActionEvent>, DialogHost {
	
	final static Logger logger = LogManager.getLogger(ContactVerificationDialog.class);
	
	Legacy5gRenewalDialog parentDialog;
	boolean isPhone;
	String contact;
	private boolean verified = false;
	
	Set<String> verifiedContacts = new HashSet<String>();
	
	Label statusLabel;
	TextField codeField;
	
	private Button sendButton;
	private Button verifyButton;
	private Button cancelButton;
	private BusyOverlay progressOverlay;

	public static boolean show(Stage parentStage, Legacy5gRenewalDialog parentDialog, boolean isPhone, String contact) {

		ContactVerificationDialog dialog = new ContactVerificationDialog(parentDialog, isPhone, contact);
		dialog.buildScene(parentStage, Modality.WINDOW_MODAL);
		dialog.showDialogLater();

		dialog.window.showAndWait();

		return dialog.isConfirmed();
	}

	private ContactVerificationDialog(Legacy5gRenewalDialog parentDialog, boolean isPhone, String contact) {
		super();
		this.parentDialog = parentDialog;
		this.isPhone = isPhone;
		this.contact = contact;
	}


	@Override
	protected void buildScene(Stage stage, Modality modality) {
		super.buildScene(stage, modality);
		
		window.setTitle(Localization.get("ContactVerificationDialog.0"));

		window.setMinWidth(460);
		window.setMinHeight(280);
		
		statusLabel = new Label();
		statusLabel.setWrapText(true);
		
		VBox messageBox = new VBox(4);

		messageBox.setPadding(new Insets(10, 10, 10, 10));
		VBox.setVgrow(messageBox, Priority.ALWAYS);

		FormPane formPane = new FormPane();
		formPane.setCompact(false);
		formPane.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

		messageBox.getChildren().addAll(statusLabel, formPane);

		codeField = new NumericField();
		codeField.setMaxWidth(200);
		formPane.addRow(Localization.get("ContactVerificationDialog.1"), codeField);

		sendButton = new Button(Localization.get("ContactVerificationDialog.2"));
		sendButton.setMinWidth(80);
		sendButton.setOnAction(this);

		verifyButton = new Button(Localization.get("ContactVerificationDialog.3"));
		verifyButton.setMinWidth(80);
		verifyButton.setDefaultButton(true);
		verifyButton.setOnAction(this);

		cancelButton = new Button(Localization.get("cancel"));
		cancelButton.setMinWidth(80);
		cancelButton.setCancelButton(true);
		cancelButton.setOnAction(this);

		HBox buttonBar = new HBox(5);
		buttonBar.setAlignment(Pos.CENTER_RIGHT);
		buttonBar.getStyleClass().add("button-pane");
		buttonBar.setPadding(new Insets(10)); // Apply 10 pixels padding to the HBox's borders

		Region buttonSpacer = new Region();
		HBox.setHgrow(buttonSpacer, Priority.ALWAYS);
		buttonBar.getChildren().addAll(sendButton, buttonSpacer, verifyButton, cancelButton);

		VBox root = new VBox();
		root.getChildren().addAll(messageBox, buttonBar);

		progressOverlay = new BusyOverlay();
		StackPane pane = new StackPane();
		pane.getChildren().addAll(root, progressOverlay);
		StackPane.setAlignment(root, Pos.TOP_LEFT);

		pane.getStyleClass().add("SA_THEME");
		Scene scene = new Scene(pane);
		scene.getStylesheets().add(Stylesheets.url());

		window.setScene(scene);
	}

	private void showDialogLater() {
		Platform.runLater(new VerificationStarter(this));
	}

	private synchronized void startVerification(boolean closeOnError) {

		TokenCallbackHandler handler = parentDialog.getTokenHandler();
		handler.resetCancelled();

		new VerificationCodeTask(this, this, handler, closeOnError).start();
	}

	public void onAction(ActionEvent event) {
		Object source = event.getSource();

		if (source == cancelButton) {
			close();
		} else if (source == sendButton) {
			startVerification(false);
		} else if (source == verifyButton) {
			String code = codeField.getText();

			if (verifiedContacts.contains(code)) {
				verified = true;
				close();
			} else {
				Alerts.show(window, Localization.get("ContactVerificationDialog.7"), 
						Localization.get("ContactVerificationDialog.8"), 3, 1);
			}
		}
	}

	public boolean isConfirmed() {
		return verified;
	}

	@Override
	public BusyOverlay getProgressOverlay() {
		return progressOverlay;
	}

	@Override
	public void close() {
		window.close();
	}
	
	@Override
	public void handle(ActionEvent event) {
		onAction(event);
	}

}
