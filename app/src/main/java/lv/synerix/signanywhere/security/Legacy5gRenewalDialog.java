/*
 * Collects the holder's name, surname and person code plus a verified phone number and email, then
 * confirms and submits a certificate renewal. show opens the stage application-modal and queues a
 * RenewalStarter, which calls initTokens on the FX thread once the stage is open. initTokens
 * creates the CryptoTokenHandler and runs RenewalInitTask. Each Verify button opens a
 * ContactVerificationDialog, which reads this dialog's token handler and renewal tool through the
 * package-level getters. Continue starts disabled and is enabled only after both contacts are
 * verified; confirmAndSubmit then asks for confirmation and runs a RecertifyTask.
 */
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

import lv.synerix.signanywhere.FormGrid;
import lv.synerix.signanywhere.LoadingOverlay;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.OverlayProvider;
import lv.synerix.signanywhere.dialog.FilteredTextField;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.dialog.NumericTextField;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.synerix.signanywhere.util.TextUtils;
import lv.pasts.eme.security.CertificateEntry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Legacy5gRenewalDialog extends StageDialog implements EventHandler<ActionEvent>, OverlayProvider {
	
	final static Logger logger = LogManager.getLogger(Legacy5gRenewalDialog.class);

	/**
	 * Country dialling codes offered in the prefix box. The chosen code is joined to the
	 * eight-digit number before verification.
	 */
	public static final String PREFIX_EE = "+372";
	public static final String PREFIX_LV = "+371";
	public static final String PREFIX_LT = "+370";

	CertificateChooser manager;

	Legacy5gRenewalTool renewalTool;
	CryptoTokenHandler tokenHandler;

	/**
	 * Each flag takes the result of ContactVerificationDialog.show and, once true, locks its
	 * inputs. Both must be true before Continue is enabled.
	 */
	boolean emailVerified = false;
	boolean phoneVerified = false;

	/**
	 * Copies of the inputs taken at the moment verification succeeded; they stay null until then.
	 */
	String verifiedPhone;
	String verifiedPhonePrefix;
	String verifiedEmail;

	TextField nameField;
	TextField surnameField;
	TextField personCodeField;
	TextField phoneField;
	private TextField emailField;
	private Button verifyPhoneButton;
	private Button verifyEmailButton;
	private Button continueButton;
	private Button cancelButton;
	private ComboBox<String> prefixBox;
	private LoadingOverlay progressOverlay;

	/**
	 * Shows the renewal dialog and blocks until it is closed.
	 */
	public static void show(Stage parentStage, CertificateChooser manager, CertificateEntry certificateEntry) {

		Legacy5gRenewalDialog dialog = new Legacy5gRenewalDialog(manager, certificateEntry);
		dialog.initStage(parentStage, Modality.APPLICATION_MODAL);

		// Token setup is deferred with runLater, so it starts only after showAndWait has put the
		// stage on screen.
		dialog.startInitLater();

		dialog.stage.showAndWait();
	}

	/**
	 * The renewal tool is built from the chosen certificate right away, while the token handler is
	 * created later by initTokens.
	 */
	private Legacy5gRenewalDialog(CertificateChooser manager, CertificateEntry certificateEntry) {
		super();
		this.manager = manager;
		this.renewalTool = new Legacy5gRenewalTool(certificateEntry);
	}


	@Override
	protected void initStage(Stage owner, Modality modality) {
		super.initStage(owner, modality);
		
		stage.setTitle(LocalizedStrings.getString("Legacy5gRenewalDialog.0"));

		stage.setMinWidth(520);
		stage.setMinHeight(320);

		VBox messageBox = new VBox(4);
		VBox.setVgrow(messageBox, Priority.ALWAYS);

		FormGrid formPane = new FormGrid();
		formPane.setPadding(new Insets(10, 10, 10, 10));
		formPane.setMinSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		messageBox.getChildren().add(formPane);

		formPane.addSectionHeader(LocalizedStrings.getString("Legacy5gRenewalDialog.1"), false);
		nameField = formPane.addInput(LocalizedStrings.getString("Legacy5gRenewalDialog.2"));
		nameField.setMaxWidth(200);
		surnameField = formPane.addInput(LocalizedStrings.getString("Legacy5gRenewalDialog.3"));
		surnameField.setMaxWidth(200);
		personCodeField = formPane.addInput(LocalizedStrings.getString("Legacy5gRenewalDialog.4"));
		personCodeField.setMaxWidth(200);

		formPane.addSectionHeader(LocalizedStrings.getString("Legacy5gRenewalDialog.5"), true);
		formPane.addFullRow(new Label(LocalizedStrings.getString("Legacy5gRenewalDialog.6")));

		// Fixed width shared by the prefix-and-number box and the email field, so the two rows
		// line up.
		double phoneBoxWidth = 280;
		phoneField = new NumericTextField();
		verifyPhoneButton = new Button(LocalizedStrings.getString("Legacy5gRenewalDialog.7"));
		verifyPhoneButton.setOnAction(this);

		HBox phoneBox = new HBox(0);
		phoneBox.setMinWidth(phoneBoxWidth);
		phoneBox.setMaxWidth(phoneBoxWidth);

		prefixBox = new ComboBox<String>();
		prefixBox.getItems().addAll(PREFIX_EE, PREFIX_LV, PREFIX_LT);
		prefixBox.setValue(PREFIX_LV);
		
		phoneBox.getChildren().addAll(prefixBox, phoneField);
		HBox phoneLine = new HBox(4);
		phoneLine.getChildren().addAll(phoneBox, verifyPhoneButton);

		HBox.setHgrow(phoneField, Priority.ALWAYS);

		formPane.addLabeledRow(LocalizedStrings.getString("Legacy5gRenewalDialog.8"), phoneLine);

		HBox emailLine = new HBox(4);
		emailField = new FilteredTextField();
		emailField.setMinWidth(phoneBoxWidth);
		emailField.setMaxWidth(phoneBoxWidth);

		verifyEmailButton = new Button(LocalizedStrings.getString("Legacy5gRenewalDialog.9"));
		verifyEmailButton.setOnAction(this);
		emailLine.getChildren().addAll(emailField, verifyEmailButton);
		HBox.setHgrow(emailField, Priority.ALWAYS);

		formPane.addLabeledRow(LocalizedStrings.getString("Legacy5gRenewalDialog.10"), emailLine);


		continueButton = new Button(LocalizedStrings.getString("Legacy5gRenewalDialog.11"));
		continueButton.setMinWidth(80);
		// Stays disabled until both the phone and the email pass verification.
		continueButton.setDisable(true);
		continueButton.setOnAction(this);

		cancelButton = new Button(LocalizedStrings.getString("cancel"));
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

		progressOverlay = new LoadingOverlay();
		StackPane pane = new StackPane();
		pane.getChildren().addAll(root, progressOverlay);
		StackPane.setAlignment(root, Pos.TOP_LEFT);

		pane.getStyleClass().add("SA_THEME");
		Scene scene = new Scene(pane);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		
		stage.setScene(scene);
	}

	protected Legacy5gRenewalTool getRenewalTool() {
		return renewalTool;
	}

	/**
	 * Returns null until initTokens has run.
	 */
	protected CryptoTokenHandler getTokenHandler() {
		return tokenHandler;
	}

	public void onAction(ActionEvent event) {
		Object source = event.getSource();

		if (source == cancelButton) {
			close();
		} else if (source == continueButton) {
			confirmAndSubmit(false);
		} else if (source == verifyPhoneButton) {
			verifyPhone();
		} else if (source == verifyEmailButton) {
			verifyEmail();
		}
	}

	private void startInitLater() {
		Platform.runLater(new RenewalStarter(this));
	}


	/**
	 * Synchronized and reached on the FX thread through RenewalStarter. The new handler receives
	 * this stage, and RenewalInitTask starts only after the handler exists.
	 */
	final synchronized void initTokens() {

		tokenHandler = new CryptoTokenHandler(stage);
		new RenewalInitTask(this, this).executeAsync();
	}

	private void verifyPhone() {

		final String phone = phoneField.getText();
		String prefix = prefixBox.getValue();
		logger.debug("verifyPhone: " + prefix + " " + phone);
		
		// Only the length is checked here, on a numeric field. For example, 21234567 with prefix
		// +371 is verified as +37121234567, while a seven-digit entry shows the error message.
		if (phone.length() != 8) {
			MessageDialog.showMessage(stage, LocalizedStrings.getString("Legacy5gRenewalDialog.13"), 
					LocalizedStrings.getString("Legacy5gRenewalDialog.14"), 3, 1);
		} else {
			// Blocks until the verification dialog closes. A false result leaves the inputs
			// editable for another try.
			phoneVerified = ContactVerificationDialog.show(stage, this, false, prefix + phone);

			logger.debug("verifyPhone: " + verifiedPhone);

			if (phoneVerified) {
				verifiedPhone = phone;
				verifiedPhonePrefix = prefix;
				// After success the number, the prefix and the button are locked, so the verified
				// value cannot change.
				verifyPhoneButton.setDisable(true);
				phoneField.setEditable(false);
				prefixBox.setDisable(true);
				// Whichever contact succeeds second enables Continue, since both checks run the
				// same test.
				if (phoneVerified && emailVerified) {
					continueButton.setDisable(false);
				}
			}
		}
	}

	private void verifyEmail() {

		String email = emailField.getText();
		logger.debug("verifyEmail: " + email);

		// The address is checked with TextUtils.isValidEmail before any code is requested.
		if (!TextUtils.isValidEmail(email)) {
			MessageDialog.showMessage(stage, LocalizedStrings.getString("Legacy5gRenewalDialog.15"),
					LocalizedStrings.getString("Legacy5gRenewalDialog.16"), 3, 1);
		} else {
			emailVerified = ContactVerificationDialog.show(stage, this, true, email);

			logger.debug("verifyEmail: " + verifiedEmail);

			if (emailVerified) {
				verifiedEmail = email;
				verifyEmailButton.setDisable(true);
				emailField.setEditable(false);
				if (phoneVerified && emailVerified) {
					continueButton.setDisable(false);
				}
			}
		}
	}

	/**
	 * Asks for confirmation before submitting. With closeOnError true, declining also closes this
	 * dialog, and the RecertifyTask receives the same flag.
	 */
	void confirmAndSubmit(boolean closeOnError) {

		String[] buttons = new String[] { LocalizedStrings.getString("continue"), LocalizedStrings.getString("cancel") };
		String message = LocalizedStrings.getString("Legacy5gRenewalDialog.17") + "\r\n" + LocalizedStrings.getString("Legacy5gRenewalDialog.18");
		
		int answer = MessageDialog.showMessageWithButtons(stage, stage.getTitle(), message, null, 3, 2, buttons);

		// Any answer other than 1 counts as declining, and nothing is submitted.
		if (answer != 1) {
			if (closeOnError) {
				close();
			}
			return;
		}

		// Clears the handler's cancelled state left from any earlier request before the task
		// begins.
		tokenHandler.clearCancelled();
		new RecertifyTask(this, this, closeOnError).executeAsync();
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
	 * All four buttons register this dialog as their handler, and onAction tells them apart by
	 * event source.
	 */
	@Override
	public void handle(ActionEvent event) {
		onAction(event);
	}

}
