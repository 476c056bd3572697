/*
 * Modal dialog that confirms the renewal dialog's phone number or email by matching a typed code.
 * Once the stage is showing, a queued VerificationStarter begins the first request. The Send
 * button repeats it through startVerification, which runs a VerificationCodeTask with the parent
 * dialog's token handler and renewal tool. Each code the task receives goes into sentCodes, and
 * Verify succeeds only when the typed text is in that set; it then sets verified and closes. show
 * blocks until the stage closes and returns that flag.
 */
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

import lv.synerix.signanywhere.FormGrid;
import lv.synerix.signanywhere.LoadingOverlay;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.OverlayProvider;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.dialog.NumericTextField;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContactVerificationDialog extends StageDialog implements EventHandler<ActionEvent>, OverlayProvider {
	
	final static Logger logger = LogManager.getLogger(ContactVerificationDialog.class);
	
	Legacy5gRenewalDialog parentDialog;
	boolean isEmail;
	String contact;
	private boolean verified = false;
	
	/**
	 * Holds every code received while this dialog is open, so an earlier code still verifies after
	 * a resend.
	 */
	Set<String> sentCodes = new HashSet<String>();
	
	Label statusLabel;
	TextField codeField;
	
	private Button sendButton;
	private Button verifyButton;
	private Button cancelButton;
	private LoadingOverlay progressOverlay;

	/**
	 * Returns false when the dialog is closed through Cancel or the window without a matching
	 * code.
	 */
	public static boolean show(Stage parentStage, Legacy5gRenewalDialog parentDialog, boolean isEmail, String contact) {

		ContactVerificationDialog dialog = new ContactVerificationDialog(parentDialog, isEmail, contact);
		dialog.initStage(parentStage, Modality.WINDOW_MODAL);
		// The runnable is queued before showAndWait, so it runs on the FX thread inside the nested
		// event loop, after the stage is open.
		dialog.showDialogLater();

		dialog.stage.showAndWait();

		return dialog.isConfirmed();
	}

	private ContactVerificationDialog(Legacy5gRenewalDialog parentDialog, boolean isEmail, String contact) {
		super();
		this.parentDialog = parentDialog;
		this.isEmail = isEmail;
		this.contact = contact;
	}


	@Override
	protected void initStage(Stage owner, Modality modality) {
		super.initStage(owner, modality);
		
		stage.setTitle(LocalizedStrings.getString("ContactVerificationDialog.0"));

		stage.setMinWidth(460);
		stage.setMinHeight(280);
		
		statusLabel = new Label();
		statusLabel.setWrapText(true);
		
		VBox messageBox = new VBox(4);

		messageBox.setPadding(new Insets(10, 10, 10, 10));
		VBox.setVgrow(messageBox, Priority.ALWAYS);

		FormGrid formPane = new FormGrid();
		formPane.setInlineLabels(false);
		formPane.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);

		messageBox.getChildren().addAll(statusLabel, formPane);

		codeField = new NumericTextField();
		codeField.setMaxWidth(200);
		formPane.addLabeledRow(LocalizedStrings.getString("ContactVerificationDialog.1"), codeField);

		sendButton = new Button(LocalizedStrings.getString("ContactVerificationDialog.2"));
		sendButton.setMinWidth(80);
		sendButton.setOnAction(this);

		verifyButton = new Button(LocalizedStrings.getString("ContactVerificationDialog.3"));
		verifyButton.setMinWidth(80);
		verifyButton.setDefaultButton(true);
		verifyButton.setOnAction(this);

		cancelButton = new Button(LocalizedStrings.getString("cancel"));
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

		progressOverlay = new LoadingOverlay();
		StackPane pane = new StackPane();
		pane.getChildren().addAll(root, progressOverlay);
		StackPane.setAlignment(root, Pos.TOP_LEFT);

		pane.getStyleClass().add("SA_THEME");
		Scene scene = new Scene(pane);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());

		stage.setScene(scene);
	}

	private void showDialogLater() {
		Platform.runLater(new VerificationStarter(this));
	}

	/**
	 * Resetting the handler's cancelled flag first means VerificationCodeTask.onError reports a
	 * failure in this request instead of treating it as a cancellation. With closeOnError true, a
	 * failed request also closes this dialog.
	 */
	synchronized void startVerification(boolean closeOnError) {

		CryptoTokenHandler handler = parentDialog.getTokenHandler();
		handler.clearCancelled();

		new VerificationCodeTask(this, this, handler, closeOnError).executeAsync();
	}

	public void onAction(ActionEvent event) {
		Object source = event.getSource();

		if (source == cancelButton) {
			close();
		} else if (source == sendButton) {
			// A resend passes false, so a failed request leaves the dialog open for another try.
			startVerification(false);
		} else if (source == verifyButton) {
			String code = codeField.getText();

			// The field text must equal a received code exactly. A mismatch shows a message and
			// keeps the dialog open.
			if (sentCodes.contains(code)) {
				verified = true;
				close();
			} else {
				MessageDialog.showMessage(stage, LocalizedStrings.getString("ContactVerificationDialog.7"), 
						LocalizedStrings.getString("ContactVerificationDialog.8"), 3, 1);
			}
		}
	}

	public boolean isConfirmed() {
		return verified;
	}

	@Override
	public LoadingOverlay getOverlay() {
		return progressOverlay;
	}

	@Override
	public void dismiss() {
		stage.close();
	}
	
	/**
	 * Every button registers this dialog as its handler, so each click goes through onAction,
	 * which picks the action by event source.
	 */
	@Override
	public void handle(ActionEvent event) {
		onAction(event);
	}

}
