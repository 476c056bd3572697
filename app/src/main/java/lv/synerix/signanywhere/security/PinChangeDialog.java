/*
 * Builds and runs a modal window that either changes the current PIN of one or two token PINs or,
 * in unlock mode, sets new PINs using the PUK. show constructs the dialog, lays out the form in
 * initStage and queues the token-info load before blocking in showAndWait. On confirm,
 * collectOperations validates the fields into a PinOperationBatch, which goes to a PinChangeTask.
 * performChange applies the operations in order and stops at the first token error, and
 * handleResult then refreshes the status labels from the PinChangeResult and picks a message, a
 * field reset or a close. firstTokenInfo and secondTokenInfo hold the latest state of each token
 * and supply the PIN length limits used in validation.
 */
package lv.synerix.signanywhere.security;

import java.text.MessageFormat;
import java.util.List;

import javafx.application.Platform;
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
import lv.synerix.signanywhere.ErrorReportDialog;
import lv.synerix.signanywhere.FormGrid;
import lv.synerix.signanywhere.LoadingOverlay;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.OverlayProvider;
import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.dialog.NumericPasswordField;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PIN change dialog.
 */
public class PinChangeDialog extends StageDialog implements OverlayProvider
{
	
	static final Logger logger = LogManager.getLogger(PinChangeDialog.class);
	
	/**
	 * Cleared value for the three status labels, used instead of empty text wherever a warning is
	 * removed.
	 */
	private static final String BLANK_TEXT = " ";
	
	PinAdminDialog pinController;
	TokenEntry request;
	
	/**
	 * Fixed at construction; it decides which rows exist, which secret is sent as the old value
	 * and whether unlockPIN or changePIN is called.
	 */
	private boolean unlockMode = false;
	/**
	 * Latest state of the PIN 1 token, read by validateNewPin for length limits;
	 * refreshAllTokenInfo replaces it after each attempt.
	 */
	CryptoTokenInfo firstTokenInfo;
	CryptoTokenInfo secondTokenInfo;
	
	/**
	 * Stacked above the form in the root StackPane and handed out through getOverlay, so it can
	 * cover the whole window.
	 */
	private LoadingOverlay progressOverlay;
	
	private TextField tokenLabelField;
	private PasswordField pukField;
	private PasswordField pin1Field;
	private PasswordField newPin1Field;
	private PasswordField confirmPin1Field;
	
	private PasswordField pin2Field;
	private PasswordField newPin2Field;
	private PasswordField confirmPin2Field;
	
	private Label adminStatusLabel;
	private Label pin1StatusLabel;
	private Label pin2StatusLabel;
	
	private Button closeButton;
	Button confirmButton;
	
	private PinChangeDialog(PinAdminDialog pinController, TokenEntry request, boolean unlockMode) 
	{
		this.pinController = pinController;
		this.request = request;
		this.unlockMode = unlockMode;
	}
	
	/**
	 * Get the dialog title for the specified mode.
	 */
	static String titleFor(boolean unlockMode)
	{
		return unlockMode ? 
				LocalizedStrings.getString("PINChangeDialog.1") : 
				LocalizedStrings.getString("PINChangeDialog.2");
	}
	
	/**
	 * Show a PIN change dialog.
	 */
	static void show(PinAdminDialog controller, TokenEntry request, boolean unlockMode)
	{
		// Exceptions from building or showing the dialog are reported over the admin dialog's
		// stage, because this dialog may never have appeared.
		try { 
			PinChangeDialog dialog = new PinChangeDialog(controller, request, unlockMode);
			dialog.initStage(controller.getStage(), Modality.WINDOW_MODAL);
			// The load is queued before showAndWait blocks, so it runs once the stage is already
			// on screen and the FX event loop processes the queue.
			dialog.scheduleTokenInfoLoad();
			dialog.stage.showAndWait();	
		} catch(Exception ex) { 
			ErrorReportDialog.showError(controller.getStage(), null, ex);
		}
	}

	@Override
	protected void initStage(Stage owner, Modality modality)
	{
		super.initStage(owner, modality);
		
		stage.setMinWidth(420);
		stage.setMinHeight(360);
		stage.setTitle(titleFor(unlockMode));
		
		FormGrid form = new FormGrid();
		form.setPadding(new Insets(10));
		VBox.setVgrow(form, Priority.ALWAYS);
		
		tokenLabelField = form.addInput(LocalizedStrings.getString("PINChangeDialog.7"));
		tokenLabelField.setText(request.getLabel());
		
		pukField = new PasswordField();
		adminStatusLabel = new Label(BLANK_TEXT);
		adminStatusLabel.setStyle("-fx-text-fill: red;");
		adminStatusLabel.setMinHeight(Double.NEGATIVE_INFINITY);
		
		pin1Field = new PasswordField();
		newPin1Field = new NumericPasswordField();
		confirmPin1Field = new NumericPasswordField();
		pin1StatusLabel = new Label(BLANK_TEXT);
		pin1StatusLabel.setStyle("-fx-text-fill: red;");
		pin1StatusLabel.setMinHeight(Double.NEGATIVE_INFINITY);
		
		pin2Field = new PasswordField();
		newPin2Field = new NumericPasswordField();
		confirmPin2Field = new NumericPasswordField();
		pin2StatusLabel = new Label(BLANK_TEXT);
		pin2StatusLabel.setStyle("-fx-text-fill: red;");
		pin2StatusLabel.setMinHeight(Double.NEGATIVE_INFINITY);
		
		// The form is built from the request: the PUK row appears only in unlock mode, the
		// current-PIN rows only in change mode, and each PIN block only when the request holds
		// that token, so a request with one token gets one block.
		if (unlockMode) { 
			// token PUK
			form.addLabeledRow(LocalizedStrings.getString("PINChangeDialog.8"), pukField);
			form.addCell(adminStatusLabel, 1);
			GridPane.setHalignment(adminStatusLabel, HPos.LEFT);
		}
		// Status labels sit in column 1 under the inputs of their own block, so a warning for PIN
		// 1 shows next to the PIN 1 fields.
		if (request.getPin1Token() != null) {
			String pinLabel = PinLabels.pinLabelFor(request.getPin1Token().getTokenLabel());
			if (!unlockMode) { 
				// current PIN
				form.addLabeledRow(
						MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.9"), pinLabel), 
							pin1Field);
			}
			// new PIN
			form.addLabeledRow(
					MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.10"), pinLabel), 
						newPin1Field);
			// confirm new PIN
			form.addLabeledRow(
					MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.11"), pinLabel), 
						confirmPin1Field);
			// pin1 status
			form.addCell(pin1StatusLabel, 1);
			GridPane.setHalignment(pin1StatusLabel, HPos.LEFT);
		}
		if (request.getPin2Token() != null) {
			String pinLabel = PinLabels.pinLabelFor(request.getPin2Token().getTokenLabel());
			if (!unlockMode) { 
				// current PIN
				form.addLabeledRow(
						MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.9"), pinLabel), 
							pin2Field);
			}
			// new PIN
			form.addLabeledRow(
					MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.10"), pinLabel), 
						newPin2Field);
			// confirm new PIN
			form.addLabeledRow(
					MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.11"), pinLabel), 
						confirmPin2Field);
			// pin2 status
			form.addCell(pin2StatusLabel, 1);
			GridPane.setHalignment(pin2StatusLabel, HPos.LEFT);
		}
		
		confirmButton = new Button(LocalizedStrings.getString("confirm"));
		confirmButton.setMinWidth(80);
		confirmButton.setDefaultButton(true);
		// Starts disabled; TokenInfoLoadTask enables it once the token info is read.
		confirmButton.setDisable(true);
		confirmButton.setOnAction(e -> confirmChange());
		
		closeButton = new Button(LocalizedStrings.getString("close"));
		closeButton.setMinWidth(80);
		closeButton.setCancelButton(true);
		closeButton.setOnAction(e -> dismiss());
		
		HBox buttonPane = new HBox(5);
		buttonPane.setAlignment(Pos.CENTER_RIGHT);
		buttonPane.getStyleClass().add("button-pane");
		buttonPane.setPadding(new Insets(10));
		buttonPane.getChildren().addAll(confirmButton, closeButton);
		
		VBox container = new VBox();
		container.getChildren().addAll(form, buttonPane);
		
		progressOverlay = new LoadingOverlay();
		
		StackPane rootPane = new StackPane();
		rootPane.setPrefWidth(500);
		rootPane.getChildren().addAll(container, progressOverlay);
		StackPane.setAlignment(container, Pos.TOP_LEFT);
		
		rootPane.getStyleClass().add("SA_THEME");
		
		Scene scene = new Scene(rootPane);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		stage.setScene(scene);
		// Fits the window to the preferred width of 500 and the rows actually added, but never
		// below the 420 by 360 minimum set above.
		stage.sizeToScene();

	}
	
	/**
	 * Schedule loading of the token details on the FX thread.
	 */
	private void scheduleTokenInfoLoad()
	{
		Platform.runLater(() -> loadTokenInfo());
	}
	
	/**
	 * Load details for the token(s) specified in the request.
	 */
	private void loadTokenInfo()
	{
		TokenInfoLoadTask task = new TokenInfoLoadTask(this, this);
		task.executeAsync();
	}
	
	/**
	 * Returns true after showing a lock message and closing the window, so a caller knows the
	 * dialog is already gone and must stop. Unlock mode looks only at the admin PIN lock, while
	 * change mode looks only at the user PIN lock of this token.
	 */
	boolean checkLocked(CryptoToken token, CryptoTokenInfo tokenInfo)
	{
		if (this.unlockMode) { 
			// check if the PUK was locked
			if (tokenInfo.isAdminPinLocked()) { 
				MessageDialog.showMessage(this.stage, titleFor(this.unlockMode), 
						LocalizedStrings.getString("puk.locked"),
							4, 1);
				dismiss();
				return true;
			}
		} else {
			// check if the PIN was locked
			if (tokenInfo.isUserPinLocked()) { 
				String pinName = PinLabels.pinLabelFor(token.getTokenLabel());
				MessageDialog.showMessage(this.stage, titleFor(this.unlockMode), 
						MessageFormat.format(LocalizedStrings.getString("pin.locked"), pinName), 
							4, 1);
				dismiss();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Flags are tested in a fixed order, count low, then final try, then locked, and the first one
	 * that is true sets the text. If none is set, the label is cleared.
	 */
	void updateStatus(CryptoTokenInfo tokenInfo)
	{
		if (unlockMode) {
			// PUK mode status
			if (tokenInfo.isAdminPinCountLow()) { 
				adminStatusLabel.setText(LocalizedStrings.getString("PINChangeDialog.12"));
				
			} else if (tokenInfo.isAdminPinFinalTry()) { 
				adminStatusLabel.setText(LocalizedStrings.getString("PINChangeDialog.13"));
			
			} else if (tokenInfo.isAdminPinLocked()) { 
				adminStatusLabel.setText(LocalizedStrings.getString("puk.locked"));
				
			} else {
				adminStatusLabel.setText(BLANK_TEXT);
			}
		} else {
			// PIN mode status
			boolean hasPin1 = PinLabels.hasPin1Marker(tokenInfo.getLabel());
			boolean hasPin2 = PinLabels.hasPin2Marker(tokenInfo.getLabel());
			String pinName = PinLabels.describePins(hasPin1, hasPin2);
			
			Label statusLabel = hasPin2 ? pin2StatusLabel : pin1StatusLabel;
			if (tokenInfo.isUserPinCountLow()) { 
				statusLabel.setText(
					MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.15"), pinName));
					
			} else if (tokenInfo.isUserPinFinalTry()) { 
				statusLabel.setText(
					MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.16"), pinName));
					
			} else if (tokenInfo.isUserPinLocked()) { 
				statusLabel.setText(
					MessageFormat.format(LocalizedStrings.getString("pin.locked"), pinName));
					
			} else {
				statusLabel.setText(BLANK_TEXT);
			}
		}
	}
	

	/**
	 * Confirm PIN change button handler.
	 */
	private void confirmChange()
	{
		// Old warnings are cleared before validation so that only messages from this attempt
		// remain on screen.
		adminStatusLabel.setText(BLANK_TEXT);
		pin1StatusLabel.setText(BLANK_TEXT);
		pin2StatusLabel.setText(BLANK_TEXT);
		
		PinOperationBatch operations = collectOperations();
		// Null means a message was already shown, either a validation failure or nothing to
		// change, so no task is started.
		if (operations == null) { 
			return;
		}
		
		logger.debug("confirmPIN: request operations: " + operations.operations.size());
		
		PinChangeTask task = new PinChangeTask(this, this, operations);
		task.executeAsync();
	}
	
	/**
	 * True when at least one field holds non-empty text. Null text counts as empty, every field is
	 * checked, and no fields give false.
	 */
	private boolean anyFilled(TextField... fields)
	{
		boolean anyFilled = false;
		for(TextField field : fields) { 
			String text = field.getText();
			if ((text != null) && (text.length() != 0)) { 
				anyFilled = true;
			}
		}
		return anyFilled;
	}
	
	/**
	 * Checks in order that the current secret is present, that the new PIN is present, that the
	 * confirmation equals it, and that its length lies in the token's inclusive range. The first
	 * failure shows its message and returns false. With a range of 4 to 8, "12345678" passes and
	 * "123" fails; a null confirmation fails the equality check.
	 */
	private boolean validateNewPin(String currentPIN, String newPIN, String confirmedPIN, CryptoTokenInfo tokenInfo)
	{
		// check if the PIN, or PUK, or both are missing
		String pinName = PinLabels.pinLabelFor(tokenInfo.getLabel());
		if ((currentPIN == null) || (currentPIN.length() == 0)) {
			String message = unlockMode ? 
					LocalizedStrings.getString("PINChangeDialog.19") : 
					MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.20"), pinName);
			MessageDialog.showMessage(this.stage, titleFor(this.unlockMode), 
					message, 
						3, 1);
			return false;
		}
				
		// validate the new PIN
		if ((newPIN == null) || newPIN.length() == 0) {
			MessageDialog.showMessage(this.stage, titleFor(this.unlockMode), 
					MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.21"), pinName), 
						3, 1);
			return false;
		}
		if (!newPIN.equals(confirmedPIN)) {
			MessageDialog.showMessage(this.stage, titleFor(this.unlockMode), 
					MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.22"), pinName), 
						3, 1);
			return false;
		}
		if (!((newPIN.length() >= tokenInfo.getMinPinLen()) && 
						(newPIN.length() <= tokenInfo.getMaxPinLen()))) {
			String message = MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.23"), 
								pinName, 
								String.valueOf(tokenInfo.getMinPinLen()), 
								String.valueOf(tokenInfo.getMaxPinLen()));
			MessageDialog.showMessage(this.stage, titleFor(this.unlockMode), message, 
					3, 1);
			return false;
		}
		return true;
	}
	
	/**
	 * A PIN block counts as pending if any of its fields has text; in change mode the current-PIN
	 * field counts too. A pending block must pass validation or the whole batch is dropped, so PIN
	 * 2 is never applied when PIN 1 is invalid. In unlock mode both operations take the same PUK
	 * field as their old secret.
	 */
	private PinOperationBatch collectOperations()
	{
		PinOperationBatch operations = new PinOperationBatch(this);
		
		boolean hasPin1Pending = false;
		if (request.getPin1Token() != null)  {
			TextField prevPinField = unlockMode ? pukField : pin1Field; 
			hasPin1Pending = unlockMode ? 
					anyFilled(newPin1Field, confirmPin1Field) : 
					anyFilled(newPin1Field, confirmPin1Field, pin1Field);
			
			if (hasPin1Pending) {
				String currentPIN = prevPinField.getText();
				String newPIN = newPin1Field.getText();
				if (!validateNewPin(currentPIN, newPIN, confirmPin1Field.getText(), this.firstTokenInfo)) {
					return null;
				}
				operations.operations.add(
					new PinOperation(this,
							request.getPin1Token(), prevPinField, currentPIN, newPIN));
			}
		}
		
		boolean hasPin2Pending = false;
		if (request.getPin2Token() != null) { 
			
			TextField prevPinField = unlockMode ? pukField : pin2Field; 
			hasPin2Pending = unlockMode ? 
					anyFilled(newPin2Field, confirmPin2Field) : 
					anyFilled(newPin2Field, confirmPin2Field, pin2Field);
			
			if (hasPin2Pending) {
				String currentPIN = prevPinField.getText();
				String newPIN = newPin2Field.getText();
				if (!validateNewPin(currentPIN, newPIN, confirmPin2Field.getText(), this.secondTokenInfo)) {
					return null;
				}
				operations.operations.add(
					new PinOperation(this,
							request.getPin2Token(), prevPinField, currentPIN, newPIN));
			}
		}
		// check if some change(s) pending
		if (!(hasPin1Pending || hasPin2Pending)) {
			MessageDialog.showMessage(this.pinController.getStage(), titleFor(this.unlockMode), 
					LocalizedStrings.getString("PINChangeDialog.3"), 
						3, 1);
			return null;
		}
		return operations;
	}
	
	/**
	 * Perform the PIN change sequence.
	 */
	PinChangeResult performChange(PinOperationBatch pinChanges)
	{
		// result.operations receives the whole batch up front, including operations that later
		// never run; their tokenInfo stays null, so refreshAllTokenInfo skips them.
		PinChangeResult result = new PinChangeResult(this);
		result.operations.addAll(pinChanges.operations);
		
		// Operations run in batch order, and any earlier success stays applied on the token when a
		// later one fails.
		for(PinOperation change : pinChanges.operations) { 
			logger.debug("performPINChange: operation: "
					+ change.token.getTokenLabel() + ", unlockMode: " + unlockMode);
			try {
				if (unlockMode) {
					// unlock the PIN with the PUK
					change.token.unlockPIN(change.pin, change.newPin);
					
				} else {
					// change PIN for the token
					change.token.changePIN(change.pin, change.newPin);
					// Only a PIN change records its label; an unlock adds nothing, and
					// handleResult shows one general message for it instead.
					result.changedPinLabels.add(change.pinLabel);
				}
				// update the token info
				refreshTokenInfo(change);
				
			} catch(CryptoTokenException ex) { 
				result.failedOperation = change;
				result.failure = ex;
				// try to get latest token state information
				try {
					// A second read after a failure gives the status labels the current retry
					// state; if that read also throws, its exception is kept separately and the
					// first one is still returned.
					refreshTokenInfo(change);
				} catch(CryptoTokenException ex2) { 
					// keep the follow-up failure
					result.followUpFailure = ex2;
				}
				return result;
			} 
		}
		
		result.success = true;
		return result;		
	}
	
	/**
	 * Handle the request result.
	 */
	void handleResult(PinChangeResult result)
	{
		// Labels are refreshed before any branch, so retry warnings also appear after a failure
		// that leaves the dialog open.
		refreshAllTokenInfo(result.operations);
		
		if (result.success) { 
			// success message
			if (unlockMode) { 
				MessageDialog.showMessage(
						pinController.getStage(), titleFor(this.unlockMode), 
						LocalizedStrings.getString("PINChangeDialog.24"), 
							1, 1);
			} else {
				// per modified PIN
				for(String pinLabel : result.changedPinLabels) { 
					MessageDialog.showMessage(
							pinController.getStage(), titleFor(this.unlockMode), 
							MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.25"), pinLabel), 
							1, 1);
				}
			}
			dismiss();
			return;
		}
		
		// check if there was some follow-up failure
		if (result.followUpFailure != null) {
			handleError(result.followUpFailure);
			return;
		}
		
		PinOperation failedOperation = result.failedOperation;
		// check for known failures
		CryptoTokenException failure = result.failure;
		// Each known reason code picks its own message text. The first two clear the rejected
		// input and keep the dialog open, the third closes it, the fourth only shows a message,
		// and any other code goes to handleError.
		switch(failure.getReason()) { 
		
		case 53: 
			String message = unlockMode ? 
					LocalizedStrings.getString("PINChangeDialog.26") : 
					MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.27"), failedOperation.pinLabel);
			MessageDialog.showMessage(stage, titleFor(this.unlockMode), message, 
					4, 1);
			
			// clear the field for correct PIN/PUK input
			clearField(failedOperation.field);
			break;
		
		case 54:
			message = unlockMode ? 
					LocalizedStrings.getString("PINChangeDialog.28") : 
					MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.29"), failedOperation.pinLabel);
			MessageDialog.showMessage(stage, titleFor(this.unlockMode), message, 
						4, 1);
			// clear the field for correct PIN/PUK input
			clearField(failedOperation.field);
			break;
			
		case 55: 
			message = unlockMode ? 
					LocalizedStrings.getString("puk.locked") :
					MessageFormat.format(LocalizedStrings.getString("pin.locked"), failedOperation.pinLabel);
			// The dialog closes right after this message, so it is shown over the admin dialog's
			// stage instead.
			MessageDialog.showMessage(
					pinController.getStage(), titleFor(this.unlockMode), 
					message, 
						4, 1);
			
			dismiss();
			break;
			
		case 56: 
			message = unlockMode ? 
					LocalizedStrings.getString("PINChangeDialog.31") : 
					MessageFormat.format(LocalizedStrings.getString("PINChangeDialog.30"), failedOperation.pinLabel);
			
			MessageDialog.showMessage(stage, titleFor(this.unlockMode), message, 
					3, 1);
			break;
			
		default: 
			handleError(failure);
		}
	}
	
	/**
	 * Update the internal token state information after a modification operation.
	 */
	private void refreshTokenInfo(PinOperation operation)
	{
		// Stores a fresh token info on the operation; handleResult copies it into the dialog's
		// fields later, through refreshAllTokenInfo.
		operation.tokenInfo = operation.token.getTokenInfo();
		logger.debug("refreshOperationTokenInfo: " + operation.tokenInfo);
	}
	
	/**
	 * Update the internal token state information after modification operations.
	 */
	private void refreshAllTokenInfo(List<PinOperation> operations)
	{
		for(PinOperation operation : operations) { 
			if (operation.tokenInfo != null) { 
				// Tokens are matched by identity against the request, so each refreshed info
				// replaces the cached state of its own token. In unlock mode both refreshes write
				// the same admin label, and the last one wins.
				if (operation.token == request.getPin1Token()) { 
					firstTokenInfo = operation.tokenInfo;
				} else if (operation.token == request.getPin2Token()) { 
					secondTokenInfo = operation.tokenInfo;
				}
				updateStatus(operation.tokenInfo);
			}
		}
	}
	
	/**
	 * Clear the specified PIN/PUK input field, which may be linked with another one.
	 */
	private void clearField(TextField field)
	{
		field.setText(null);
		// When the PIN 2 current field is cleared, the PIN 1 current field is cleared along with
		// it.
		if (field == pin2Field) { 
			// also clear the first current PIN field
			pin1Field.setText(null);
		}
	}
	
	/**
	 * Handle unexpected failures.
	 */
	private void handleError(CryptoTokenException failure)
	{
		// The dialog closes first, so the error report shows over the admin dialog, whose token
		// list is then emptied.
		dismiss();
		ErrorReportDialog.showError(pinController.getStage(), 
				LocalizedStrings.getString("token.general.error"), failure);
		pinController.clearTokens();
	}
	
	@Override
	public void dismiss()
	{
		// Closing the stage ends the showAndWait call in show.
		stage.close();
	}
	
	@Override
	public LoadingOverlay getOverlay()
	{
		return progressOverlay;
	}
	
}
