/*
 * Shows a modal window for changing the PIN of one or two tokens held by a TokenEntry, or, in
 * admin mode, for setting a new PIN through the token's unlock call. The static show method first
 * reads each token's info and refuses to open if the relevant PIN is locked. It then builds the
 * form, writes retry warnings into per-token labels and blocks until the window closes. The
 * confirm button reaches resetMessages through PinConfirmHandler, which clears the labels and
 * starts a PinChangeTask with this dialog as host. validateNewPins and changePin check the entered
 * values, call the token and turn failure reasons into alerts, status refreshes or closing the
 * dialog, while other token errors close the window and make the owning TokenDialog clear its
 * tokens.
 */
package lv.synerix.signanywhere.security;

import java.text.MessageFormat;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.eme.pkcs11.CryptoToken;
import lv.eme.pkcs11.CryptoTokenException;
import lv.eme.pkcs11.CryptoTokenInfo;
import lv.synerix.signanywhere.BackgroundTask;
import lv.synerix.signanywhere.BusyOverlay;
import lv.synerix.signanywhere.DialogHost;
import lv.synerix.signanywhere.Dialogs;
import lv.synerix.signanywhere.FormPane;
import lv.synerix.signanywhere.Localization;
import lv.synerix.signanywhere.resource.Stylesheets;
import lv.synerix.signanywhere.ui.Alerts;
import lv.synerix.signanywhere.ui.DialogBase;
import lv.synerix.signanywhere.ui.PinField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides PIN change routines for both user and PUK.
 */
public class PinChangeDialog extends DialogBase implements DialogHost {

	static final Logger LOG = LogManager.getLogger(PinChangeDialog.class);

	/**
	 * Owner of this dialog: it supplies the parent stage for alerts and error boxes and is told to
	 * clear its tokens after a token error.
	 */
	TokenDialog controller;
	/**
	 * Holds up to two tokens; each token that is present gets its own rows and status label, and a
	 * missing one gets none.
	 */
	TokenEntry tokenSelection;
	/**
	 * Chooses which PIN's lock and retry state is checked and whether changePin calls unlockPIN or
	 * changePIN.
	 */
	boolean adminMode = false;

	/**
	 * Stacked over the form in layoutDialog and handed out by getOverlay; it is null before
	 * layoutDialog runs.
	 */
	private BusyOverlay overlay;
	private TextField accountField;
	/**
	 * Placed on the form only in admin mode, as one shared row above the per-token rows.
	 */
	PasswordField currentField;
	/**
	 * The old-PIN fields are created in every mode but added to the form only outside admin mode.
	 */
	PasswordField token1OldPinField;
	PasswordField token1NewPinField;
	PasswordField token1ConfirmField;
	PasswordField token2OldPinField;
	PasswordField token2NewPinField;
	PasswordField token2ConfirmField;
	/**
	 * Created in every mode so resetMessages can blank it, but shown only in admin mode, where
	 * updateStatus writes all status text here.
	 */
	private Label adminErrorLabel;
	private Label token1ErrorLabel;
	/**
	 * Exists even when the entry has no second token, so updateStatus and resetMessages can write
	 * to it without a null check.
	 */
	private Label token2ErrorLabel;
	private Button closeButton;
	private Button confirmButton;

	/**
	 * Only show constructs the dialog; the labels and fields stay null until layoutDialog runs.
	 */
	private PinChangeDialog(TokenDialog controller, TokenEntry tokenSelection, boolean adminMode) {
		this.controller = controller;
		this.tokenSelection = tokenSelection;
		this.adminMode = adminMode;
	}

	static String titleFor(boolean adminMode) {
		return adminMode ? Localization.get("PINChangeDialog.1") : Localization.get("PINChangeDialog.2");
	}

	/**
	 * Both tokens are checked before anything is built, so a locked second token stops the dialog
	 * even when the first is usable; for example, in user mode with PIN 2 locked, the alert names
	 * PIN 2 and no window opens. Returns only after the user closes the window. A
	 * CryptoTokenException while reading token info shows a general token error and makes the
	 * controller clear its tokens, while any other exception is only shown.
	 */
	static void show(TokenDialog controller, TokenEntry tokenSelection, boolean adminMode) {
		try {
			CryptoTokenInfo tokenInfo1 = null;
			if(tokenSelection.getPin1Token() != null) {
				tokenInfo1 = validateToken(controller, tokenSelection.getPin1Token(), adminMode);
				// A null result means validateToken has already shown the locked alert.
				if(tokenInfo1 == null) {
					return;
				}
			}
			CryptoTokenInfo tokenInfo2 = null;
			if(tokenSelection.getPin2Token() != null) {
				tokenInfo2 = validateToken(controller, tokenSelection.getPin2Token(), adminMode);
				if(tokenInfo2 == null) {
					return;
				}
			}
			PinChangeDialog dialog = new PinChangeDialog(controller, tokenSelection, adminMode);
			// Must run before updateStatus, because the status labels are created in layoutDialog.
			dialog.layoutDialog(controller.getStage(), Modality.WINDOW_MODAL);
			if(tokenInfo1 != null) {
				dialog.updateStatus(tokenInfo1);
			}
			if(tokenInfo2 != null) {
				dialog.updateStatus(tokenInfo2);
			}
			// Blocks until closeDialog or the window's own close ends the stage.
			dialog.dialogStage.showAndWait();
		} catch(CryptoTokenException cte) {
			Dialogs.showError(controller.getStage(), Localization.get("token.general.error"), cte);
			controller.clearTokens();
		} catch(Exception e) {
			Dialogs.showError(controller.getStage(), null, e);
		}
	}

	private static CryptoTokenInfo validateToken(TokenDialog controller, CryptoToken token, boolean adminMode) {
		// Reading token info can throw CryptoTokenException, which reaches the catch in show.
		CryptoTokenInfo tokenInfo = token.getTokenInfo();
		LOG.debug("validateToken: " + tokenInfo);
		// Admin mode checks only the admin PIN lock and user mode only the user PIN lock; the
		// method returns null after the alert, otherwise the info just read, so show can reuse it.
		if(adminMode) {
			if(tokenInfo.isAdminPinLocked()) {
				Alerts.show(controller.getStage(), titleFor(adminMode), Localization.get("puk.locked"), 4, 1);
				return null;
			}
		} else {
			if(tokenInfo.isUserPinLocked()) {
				String pinName = PinLabels.describePin(token.getTokenLabel());
				Alerts.show(controller.getStage(), titleFor(adminMode), MessageFormat.format(Localization.get("pin.locked"), pinName), 4, 1);
				return null;
			}
		}
		return tokenInfo;
	}

	@Override
	protected void layoutDialog(Stage owner, Modality modality) {
		super.layoutDialog(owner, modality);

		dialogStage.setMinWidth(420.0);
		dialogStage.setMinHeight(360.0);
		dialogStage.setTitle(titleFor(adminMode));

		FormPane bodyPane = new FormPane();
		bodyPane.setPadding(new Insets(10.0));
		VBox.setVgrow(bodyPane, Priority.ALWAYS);
		// Shows the selected entry's label for context.
		accountField = bodyPane.addField(Localization.get("PINChangeDialog.7"));
		accountField.setText(tokenSelection.getLabel());
		// Every field and label is created whatever the mode and token count, so later methods can
		// use them without null checks; only the ones added to bodyPane are visible.
		currentField = new PasswordField();
		adminErrorLabel = new Label(BLANK);
		adminErrorLabel.setStyle("-fx-text-fill: red;");
		// Keeps the label from being squeezed below its preferred height when the form is short of
		// space.
		adminErrorLabel.setMinHeight(Label.USE_PREF_SIZE);
		token1OldPinField = new PasswordField();
		token1NewPinField = new PinField();
		token1ConfirmField = new PinField();
		token1ErrorLabel = new Label(BLANK);
		token1ErrorLabel.setStyle("-fx-text-fill: red;");
		token1ErrorLabel.setMinHeight(Label.USE_PREF_SIZE);
		token2OldPinField = new PasswordField();
		token2NewPinField = new PinField();
		token2ConfirmField = new PinField();
		token2ErrorLabel = new Label(BLANK);
		token2ErrorLabel.setStyle("-fx-text-fill: red;");
		token2ErrorLabel.setMinHeight(Label.USE_PREF_SIZE);
		if(adminMode) {
			// In admin mode one entered value is shared by all tokens and placed before the
			// per-token rows.
			bodyPane.addLabeled(Localization.get("PINChangeDialog.8"), currentField);
			bodyPane.addRow(adminErrorLabel, 1);
			GridPane.setHalignment(adminErrorLabel, HPos.LEFT);
		}
		if(tokenSelection.getPin1Token() != null) {
			// Row captions name PIN 1, PIN 2 or plain PIN from the marker in the token's label.
			String pinName = PinLabels.describePin(tokenSelection.getPin1Token().getTokenLabel());
			// Outside admin mode each token also gets its own old-PIN row.
			if(!adminMode) {
				bodyPane.addLabeled(MessageFormat.format(Localization.get("PINChangeDialog.9"), pinName), token1OldPinField);
			}
			bodyPane.addLabeled(MessageFormat.format(Localization.get("PINChangeDialog.10"), pinName), token1NewPinField);
			bodyPane.addLabeled(MessageFormat.format(Localization.get("PINChangeDialog.11"), pinName), token1ConfirmField);
			bodyPane.addRow(token1ErrorLabel, 1);
			GridPane.setHalignment(token1ErrorLabel, HPos.LEFT);
		}
		// Same rows for the second token, with the same caption keys but its own fields and status
		// label.
		if(tokenSelection.getPin2Token() != null) {
			String pinName = PinLabels.describePin(tokenSelection.getPin2Token().getTokenLabel());
			if(!adminMode) {
				bodyPane.addLabeled(MessageFormat.format(Localization.get("PINChangeDialog.9"), pinName), token2OldPinField);
			}
			bodyPane.addLabeled(MessageFormat.format(Localization.get("PINChangeDialog.10"), pinName), token2NewPinField);
			bodyPane.addLabeled(MessageFormat.format(Localization.get("PINChangeDialog.11"), pinName), token2ConfirmField);
			bodyPane.addRow(token2ErrorLabel, 1);
			GridPane.setHalignment(token2ErrorLabel, HPos.LEFT);
		}


		confirmButton = new Button(Localization.get("confirm"));
		confirmButton.setMinWidth(80.0);
		// Default button, so pressing Enter triggers PinConfirmHandler.
		confirmButton.setDefaultButton(true);
		confirmButton.setOnAction(new PinConfirmHandler(this));

		closeButton = new Button(Localization.get("close"));
		closeButton.setMinWidth(80.0);
		// Cancel button, so Escape runs the same close handler.
		closeButton.setCancelButton(true);
		closeButton.setOnAction(new PinCloseHandler(this));

		HBox buttonBar = new HBox(5.0);
		buttonBar.setAlignment(Pos.CENTER_RIGHT);
		buttonBar.getStyleClass().add("button-pane");
		buttonBar.setPadding(new Insets(10.0));
		buttonBar.getChildren().addAll(confirmButton, closeButton);

		VBox mainPane = new VBox();
		mainPane.getChildren().addAll(bodyPane, buttonBar);
		overlay = new BusyOverlay();
		StackPane layers = new StackPane();
		// The overlay is added after the form so it is drawn on top of it.
		layers.getChildren().addAll(mainPane, overlay);
		StackPane.setAlignment(mainPane, Pos.TOP_LEFT);
		layers.getStyleClass().add("SA_THEME");	// inlude css stylesheet as class

		Scene dialogScene = new Scene(layers);

		dialogScene.getStylesheets().add(Stylesheets.theme());
		dialogStage.setScene(dialogScene);
	}

	/**
	 * Each branch tests count-low, then final-try, then locked; the first true test sets the text,
	 * and if none is true the label is blanked. Admin mode always writes to adminErrorLabel. User
	 * mode routes by the PIN 2 marker in the token info label: a label containing (PIN 2) goes to
	 * token2ErrorLabel under the name PIN 2, and anything else goes to token1ErrorLabel.
	 */
	private void updateStatus(CryptoTokenInfo tokenInfo) {
		if(adminMode) {
			if(tokenInfo.isAdminPinCountLow()) {
				adminErrorLabel.setText(Localization.get("PINChangeDialog.12"));
			} else if(tokenInfo.isAdminPinFinalTry()) {
				adminErrorLabel.setText(Localization.get("PINChangeDialog.13"));
			} else if(tokenInfo.isAdminPinLocked()) {
				adminErrorLabel.setText(Localization.get("puk.locked"));
			} else {
				adminErrorLabel.setText(BLANK);
			}
		} else {
			boolean pin1 = PinLabels.hasPin1Marker(tokenInfo.getLabel());
			boolean pin2 = PinLabels.hasPin2Marker(tokenInfo.getLabel());
			String pinName = PinLabels.pinName(pin1, pin2);
			Label label = pin2 ? token2ErrorLabel : token1ErrorLabel;
			if(tokenInfo.isUserPinCountLow()) {
				label.setText(MessageFormat.format(Localization.get("PINChangeDialog.15"), pinName));
			} else if(tokenInfo.isUserPinFinalTry()) {
				label.setText(MessageFormat.format(Localization.get("PINChangeDialog.16"), pinName));
			} else if(tokenInfo.isUserPinLocked()) {
				label.setText(MessageFormat.format(Localization.get("pin.locked"), pinName));
			} else {
				label.setText(BLANK);
			}
		}
	}

	/**
	 * Runs on each confirm through PinConfirmHandler; the labels are blanked before the task
	 * starts so messages from an earlier attempt do not remain. The dialog is passed to
	 * PinChangeTask both as itself and as its DialogHost.
	 */
	final void resetMessages() {
		adminErrorLabel.setText(BLANK);
		token1ErrorLabel.setText(BLANK);
		token2ErrorLabel.setText(BLANK);
		BackgroundTask checkTask = new PinChangeTask(this, this);
		checkTask.start();
	}

	/**
	 * Returns true if any of the given fields contains text.
	 */
	private boolean anyFilled(TextField... list) {
		for(TextField tf : list) {
			String text = tf.getText();
			if(text != null && text.length() != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Validates new PIN code.
	 */
	private boolean validateNewPins(TextField oldPinField, TextField newPinField, TextField confirmPinField, CryptoTokenInfo tokenInfo) {
		// Checks run in order and stop at the first failure, which shows an alert over this dialog
		// and returns false: old value empty, new value empty, confirmation different, then length
		// outside the token's range. For example, with a range of 4 to 8, a matching 3-digit or
		// 9-digit value fails only at the last check.
		String pinName = PinLabels.describePin(tokenInfo.getLabel());
		String oldPin = oldPinField.getText();
		if(oldPin == null || oldPin.length() == 0) {
			String message = adminMode ? Localization.get("PINChangeDialog.19") : MessageFormat.format(Localization.get("PINChangeDialog.20"), pinName);
			Alerts.show(dialogStage, titleFor(adminMode), message, 3, 1);
			return false;
		}
		String pin1 = newPinField.getText();
		if(pin1 == null || pin1.length() == 0) {
			Alerts.show(dialogStage, titleFor(adminMode), MessageFormat.format(Localization.get("PINChangeDialog.21"), pinName), 3, 1);
			return false;
		}
		String pin2 = confirmPinField.getText();
		// A null confirmation text makes equals return false, so it is reported as a mismatch.
		if(!pin1.equals(pin2)) {
			Alerts.show(dialogStage, titleFor(adminMode), MessageFormat.format(Localization.get("PINChangeDialog.22"), pinName), 3, 1);
			return false;
		}
		// Both bounds are inclusive: with minimum 4 and maximum 8, lengths 4 and 8 pass.
		if(pin1.length() < tokenInfo.getMinPinLen() || pin1.length() > tokenInfo.getMaxPinLen()) {
			String message = MessageFormat.format(Localization.get("PINChangeDialog.23"), pinName, String.valueOf(tokenInfo.getMinPinLen()), String.valueOf(tokenInfo.getMaxPinLen()));
			Alerts.show(dialogStage, titleFor(adminMode), message, 3, 1);
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when the token call succeeds. In admin mode unlockPIN gets the entered
	 * value and the new PIN and no success alert is shown here; in user mode changePIN is followed
	 * by an alert over the owner stage. Only CryptoTokenException is caught, and every caught case
	 * returns false.
	 */
	private boolean changePin(TextField oldPinField, TextField newPinField, CryptoToken token) {
		String pinName = PinLabels.describePin(token.getTokenLabel());
		try {
			String oldPin = oldPinField.getText();
			String newPin = newPinField.getText();
			if(adminMode) {
				token.unlockPIN(oldPin.toCharArray(), newPin.toCharArray());
			} else {
				token.changePIN(oldPin.toCharArray(), newPin.toCharArray());
				// PIN successfuly changed
				Alerts.show(this.controller.getStage(), titleFor(adminMode), MessageFormat.format(Localization.get("PINChangeDialog.25"), pinName), 1, 1);
			}
			return true;
		} catch(CryptoTokenException cte) {
			// Reasons 53 and 54 clear the old-PIN field and refresh the status label so the user
			// can retry. Reason 55 alerts over the owner stage and closes the dialog, 56 alerts
			// and refreshes without clearing, and any other reason goes to handleTokenError.
			switch(cte.getReason()) {
			case 53:
				String message = adminMode ? Localization.get("PINChangeDialog.26") : MessageFormat.format(Localization.get("PINChangeDialog.27"), pinName);
				Alerts.show(dialogStage, titleFor(adminMode), message, 4, 1);
				clearField(oldPinField);
				refreshToken(token);
				return false;
			case 54:
				message = adminMode ? Localization.get("PINChangeDialog.28") : MessageFormat.format(Localization.get("PINChangeDialog.29"), pinName);
				Alerts.show(dialogStage, titleFor(adminMode), message, 4, 1);
				clearField(oldPinField);
				refreshToken(token);
				return false;
			case 55:
				// PUK or PIN is locked - close this dialog
				message = adminMode ? Localization.get("puk.locked") : MessageFormat.format(Localization.get("pin.locked"), pinName);
				Alerts.show(controller.getStage(), titleFor(adminMode), message, 4, 1);
				closeDialog();
				return false;
			case 56:
				message = adminMode ? Localization.get("PINChangeDialog.31") : MessageFormat.format(Localization.get("PINChangeDialog.30"), pinName);
				Alerts.show(dialogStage, titleFor(adminMode), message, 3, 1);
				refreshToken(token);
				return false;
			default:
				handleTokenError(cte);
				return false;
			}
		}
	}

	/**
	 * Clears the given old PIN field.
	 * Clearing the second token's old PIN field clears the first token's as well.
	 */
	private void clearField(TextField field) {
		field.setText(null);
		if(field == token2OldPinField) {
			token1OldPinField.setText(null);
		}
	}

	/**
	 * Re-reads the token info and rewrites its status label, so retry warnings follow a failed
	 * attempt. A token error here closes the dialog through handleTokenError; any other exception
	 * is shown over the dialog, which stays open.
	 */
	private void refreshToken(CryptoToken token) {
		try {
			CryptoTokenInfo tokenInfo = token.getTokenInfo();
			LOG.debug("refreshToken: CryptoTokenInfo: " + tokenInfo);
			updateStatus(tokenInfo);
		} catch(CryptoTokenException cte) {
			handleTokenError(cte);
		} catch(Exception e) {
			Dialogs.showError(dialogStage, null, e);
		}
	}

	private void handleTokenError(CryptoTokenException cte) {
		// The dialog closes first so the error box opens over the owner stage, and the controller
		// then drops its tokens.
		closeDialog();
		Dialogs.showError(controller.getStage(), Localization.get("token.general.error"), cte);
		controller.clearTokens();
	}

	@Override
	public void closeDialog() {
		// Used by the close button, by changePin for reason 55, and by handleTokenError.
		dialogStage.close();
	}

	/**
	 * A single space, used to blank every status label.
	 */
	private static final String BLANK = " ";
	
	@Override
	public BusyOverlay getOverlay() {
		// Null until layoutDialog has built the overlay.
		return overlay;
	}
}
