package lv.synerix.signanywhere.security;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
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
import lv.synerix.signanywhere.ui.TextInput;
import lv.synerix.signanywhere.util.StringFormatter;
import lv.pasts.eme.security.CertificateEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Legacy5gRenewalDialog extends DialogBase implements EventHandler<ActionEvent>, DialogHost {
	
	final static Logger logger = LogManager.getLogger(Legacy5gRenewalDialog.class);

	public static final String PREFIX_EE = "+372";
	public static final String PREFIX_LV = "+371";
	public static final String PREFIX_LT = "+370";

	SessionManager manager;

	Legacy5gRenewalTool renewalTool;
	TokenCallbackHandler tokenHandler;

	boolean emailVerified = false;
	boolean phoneVerified = false;

	String verifiedPhone;
	String verifiedPhonePrefix;
	String verifiedEmail;

	TextField nameField;
	TextField surnameField;
	TextField personCodeField;
	TextField phoneField;
	private TextField emailField;
	private Button sendCodeButton;
	private Button sendEmailButton;
	private Button continueButton;
	private Button cancelButton;
	private ComboBox<String> prefixBox;
	private BusyOverlay progressOverlay;

	/**
	 * Shows the renewal dialog and blocks until it is closed.
	 */
	public static void show(Stage parentStage, SessionManager manager, CertificateEntry certificateEntry) {

		Legacy5gRenewalDialog dialog = new Legacy5gRenewalDialog(manager, certificateEntry);
		dialog.buildScene(parentStage, Modality.APPLICATION_MODAL);

		dialog.startInitLater();

		dialog.window.showAndWait();
	}

	private Legacy5gRenewalDialog(SessionManager manager, CertificateEntry certificateEntry) {
		super();
		this.manager = manager;
		this.renewalTool = new Legacy5gRenewalTool(certificateEntry);
	}


	@Override
	protected void buildScene(Stage stage, Modality modality) {
		super.buildScene(stage, modality);
		
		window.setTitle(Localization.get("Legacy5gRenewalDialog.0"));

		window.setMinWidth(520);
		window.setMinHeight(320);

		VBox messageBox = new VBox(4);
		VBox.setVgrow(messageBox, Priority.ALWAYS);

		FormPane formPane = new FormPane();
		formPane.setPadding(new Insets(10, 10, 10, 10));
		formPane.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		messageBox.getChildren().add(formPane);

		formPane.addSection(Localization.get("Legacy5gRenewalDialog.1"), false);
		nameField = formPane.addField(Localization.get("Legacy5gRenewalDialog.2"));
		nameField.setMaxWidth(200);
		surnameField = formPane.addField(Localization.get("Legacy5gRenewalDialog.3"));
		surnameField.setMaxWidth(200);
		personCodeField = formPane.addField(Localization.get("Legacy5gRenewalDialog.4"));
		personCodeField.setMaxWidth(200);

		formPane.addSection(Localization.get("Legacy5gRenewalDialog.5"), true);
		formPane.addNode(new Label(Localization.get("Legacy5gRenewalDialog.6")));

		double phoneBoxWidth = 280;
		phoneField = new NumericField();
		sendCodeButton = new Button(Localization.get("Legacy5gRenewalDialog.7"));
		sendCodeButton.setOnAction(this);

		HBox phoneBox = new HBox(0);
		phoneBox.setMinWidth(phoneBoxWidth);
		phoneBox.setMaxWidth(phoneBoxWidth);

		prefixBox = new ComboBox<String>();
		prefixBox.getItems().addAll(PREFIX_EE, PREFIX_LV, PREFIX_LT);
		prefixBox.setValue(PREFIX_LV);
		
		phoneBox.getChildren().addAll(prefixBox, phoneField);
		HBox phoneLine = new HBox(4);
		phoneLine.getChildren().addAll(phoneBox, sendCodeButton);

		HBox.setHgrow(phoneField, Priority.ALWAYS);

		formPane.addRow(Localization.get("Legacy5gRenewalDialog.8"), phoneLine);

		HBox emailLine = new HBox(4);
		emailField = new TextInput();
		emailField.setMinWidth(phoneBoxWidth);
		emailField.setMaxWidth(phoneBoxWidth);

		sendEmailButton = new Button(Localization.get("Legacy5gRenewalDialog.9"));
		sendEmailButton.setOnAction(this);
		emailLine.getChildren().addAll(emailField, sendEmailButton);
		HBox.setHgrow(emailField, Priority.ALWAYS);

		formPane.addRow(Localization.get("Legacy5gRenewalDialog.10"), emailLine);


		continueButton = new Button(Localization.get("Legacy5gRenewalDialog.11"));
		continueButton.setMinWidth(80);
		continueButton.setDisable(true);
		continueButton.setOnAction(this);

		cancelButton = new Button(Localization.get("cancel"));
		cancelButton.setMinWidth(80);
		cancelButton.setCancelButton(true);
		cancelButton.setOnAction(this);

		HBox buttonBar = new HBox(5);
		buttonBar.setAlignment(Pos.CENTER_RIGHT);
		buttonBar.getStyleClass().add("button-pane");
		buttonBar.setPadding(new Insets(10)); // 10 pixels padding to the HBox's borders
		buttonBar.getChildren().addAll(continueButton, cancelButton);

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

	protected Legacy5gRenewalTool getRenewalTool() {
		return renewalTool;
	}

	protected TokenCallbackHandler getTokenHandler() {
		return tokenHandler;
	}

	public void onAction(ActionEvent event) {
		Object source = event.getSource();

		if (source == cancelButton) {
			close();
		} else if (source == continueButton) {
			confirmAndSubmit(false);
		} else if (source == sendCodeButton) {
			verifyPhone();
		} else if (source == sendEmailButton) {
			verifyEmail();
		}
	}

	private void startInitLater() {
		Platform.runLater(new RenewalStarter(this));
	}


	final synchronized void initTokens() {

		tokenHandler = new TokenCallbackHandler(window);
		new RenewalInitTask(this, this).start();
	}

	private void verifyPhone() {

		final String phone = phoneField.getText();
		String prefix = prefixBox.getValue();
		logger.debug("verifyPhone: " + prefix + " " + phone);
		
		if (phone.length() != 8) {
			Alerts.show(window, Localization.get("Legacy5gRenewalDialog.13"), 
					Localization.get("Legacy5gRenewalDialog.14"), 3, 1);
		} else {
			phoneVerified = ContactVerificationDialog.show(window, this, false, prefix + phone);

			logger.debug("verifyPhone: " + verifiedPhone);

			if (phoneVerified) {
				verifiedPhone = phone;
				verifiedPhonePrefix = prefix;
				sendCodeButton.setDisable(true);
				phoneField.setEditable(false);
				prefixBox.setDisable(true);
				if (phoneVerified && emailVerified) {
					continueButton.setDisable(false);
				}
			}
		}
	}

	private void verifyEmail() {

		String email = emailField.getText();
		logger.debug("verifyEmail: " + email);

		if (!StringFormatter.isValidEmail(email)) {
			Alerts.show(window, Localization.get("Legacy5gRenewalDialog.15"),
					Localization.get("Legacy5gRenewalDialog.16"), 3, 1);
		} else {
			emailVerified = ContactVerificationDialog.show(window, this, true, email);

			logger.debug("verifyEmail: " + verifiedEmail);

			if (emailVerified) {
				verifiedEmail = email;
				sendEmailButton.setDisable(true);
				emailField.setEditable(false);
				if (phoneVerified && emailVerified) {
					continueButton.setDisable(false);
				}
			}
		}
	}

	private void confirmAndSubmit(boolean closeOnError) {

		String[] buttons = new String[] { Localization.get("continue"), Localization.get("cancel") };
		String message = Localization.get("Legacy5gRenewalDialog.17") + "\r\n" + Localization.get("Legacy5gRenewalDialog.18");
		
		int answer = Alerts.show(window, window.getTitle(), message, null, 3, 2, buttons);

		if (answer != 1) {
			if (closeOnError) {
				close();
			}
			return;
		}

		tokenHandler.resetCancelled();
		new RecertifyTask(this, this, closeOnError).start();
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
