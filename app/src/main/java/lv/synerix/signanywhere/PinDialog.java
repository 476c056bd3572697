/*
 * Asks for one or two PINs in an application-modal window and caches the answers. The synchronized
 * static getPin first checks the caller's cache under tokenKey plus tokenId plus keyIndex. For
 * tokens whose tokenId carries a PIN 1 or PIN 2 marker, it then checks a secondary entry shared by
 * all keys with the same tokenKey. Only on a miss does it open the dialog, whose cancel handler
 * sets the flag that makes getPins return null.
 */
package lv.synerix.signanywhere;

import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.dialog.ResultDialog;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.synerix.signanywhere.security.PinLabels;
import lv.pasts.eme.util.X509CertificateInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pin entry dialog.
 */
public final class PinDialog extends ResultDialog {
	
	private static final Logger LOG = LogManager.getLogger(PinDialog.class);
	
	private PasswordField pinField;
	private PasswordField pinConfirmField;
	private Button cancelButton;
	
	/**
	 * Written by PinCancelHandler and read by getPins.
	 */
	boolean cancelled = false;
	
	private final String title;
	private final String tokenKey, tokenId;
	private final long keyIndex;
	private final X509Certificate certificate;
	private final boolean warning;
	private final boolean dualPin;
	
	private PinDialog(String title, String tokenKey, String tokenId, long keyIndex, X509Certificate certificate, boolean warning, boolean dualPin) {
		this.title = title;
		this.tokenKey = tokenKey;
		this.tokenId = tokenId;
		this.keyIndex = keyIndex;
		this.certificate = certificate;
		this.warning = warning;
		this.dualPin = dualPin;
	}
	
	@Override
	protected void initStage(Stage parent, Modality modality) {
		// The modality argument is ignored; the window is always application-modal.
		super.initStage(parent, Modality.APPLICATION_MODAL);
		
		stage.setTitle(title);
		stage.setResizable(false);
		
		// content
		HBox content = new HBox(10);
		content.setAlignment(Pos.TOP_LEFT);
		content.setPadding(new Insets(10));
		// icon
		ImageView view = new ImageView();
		content.getChildren().add(view);
		// message
		VBox messagePanel = new VBox(4);
		content.getChildren().add(messagePanel);
		HBox.setHgrow(messagePanel, Priority.ALWAYS);
		
		boolean hasPin1 = PinLabels.hasPin1Marker(tokenId);
		boolean hasPin2 = PinLabels.hasPin2Marker(tokenId);
		String token = PinLabels.describePins(hasPin1, hasPin2);
		// warning comes from getPin's isRetry and chooses the warning icon and two messages
		// formatted with the PIN description instead of the plain prompt.
		if (warning) {
            view.setImage(ImageResources.icon48("sign_warning.png"));
            Label tip = new Label(
					MessageFormat.format(LocalizedStrings.getString("PasswordDialog.1"),
							token));
            Label explain = new Label(
					MessageFormat.format(LocalizedStrings.getString("PasswordDialog.2"),
							token));
            messagePanel.getChildren().addAll(tip, explain);
		} else {
            view.setImage(ImageResources.icon48("help2.png"));
            Label explain = new Label(
			LocalizedStrings.getString("PasswordDialog.3"));
            messagePanel.getChildren().add(explain);
		}
		
		// properties
		FormGrid props = new FormGrid();
		messagePanel.getChildren().add(props);
		String tokenText = "";
		if(certificate != null) {
			tokenText = 
				X509CertificateInfo.getCommonName(certificate.getSubjectX500Principal()) +
				" / " + 
				X509CertificateInfo.getCommonName(certificate.getIssuerX500Principal());
		}

		// Two fields appear only when the token carries a PIN marker and the caller asked for dual
		// PINs; otherwise one field is labeled with the PIN description.
		if ((hasPin1 || hasPin2) && dualPin) {
			pinField = props.addPasswordField(pinLabel("PIN 1"));
			pinConfirmField = props.addPasswordField(pinLabel("PIN 2"));
			// On a retry, the field for the PIN not being retried is disabled and filled with
			// placeholder text, so getPins returns null for it; for example, a PIN 2 token
			// disables the PIN 1 field.
			if (warning && hasPin2) {
				pinField.setDisable(true);
				pinField.setText("****");
			}
			if (warning && hasPin1) {
				pinConfirmField.setDisable(true);
				pinConfirmField.setText("******");
			}
		} else {
			pinField = props.addPasswordField(
					pinLabel(token));
		}

		// button bar
		Button ok = new Button(LocalizedStrings.getString("PasswordDialog.8")); 
		ok.setDefaultButton(true);
		ok.setOnAction(new PinOkHandler(this));
		ok.setMinWidth(80);
		
		cancelButton = new Button(LocalizedStrings.getString("PasswordDialog.9"));
		cancelButton.setCancelButton(true);
		cancelButton.setMinWidth(80);
		cancelButton.setOnAction(new PinCancelHandler(this));
		
		HBox buttonPanel = new HBox(10);
		buttonPanel.setAlignment(Pos.CENTER_RIGHT);
		buttonPanel.setPadding(new Insets(10));
		buttonPanel.getStyleClass().add("button-pane");
		buttonPanel.getChildren().addAll(ok, cancelButton);
		
		VBox panel = new VBox();
		panel.getStyleClass().add("message-box");
		panel.setPrefWidth(400);
		
		panel.getChildren().addAll(content, buttonPanel);
		VBox.setVgrow(content, Priority.ALWAYS);
		panel.getStyleClass().add("SA_THEME");
		Scene scene = new Scene(panel);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		stage.setScene(scene);
		stage.sizeToScene();
	}
	
	private String pinLabel(String token) {
		return LocalizedStrings.format("PasswordDialog.6", token);
	}

	public List<char[]> getPins() {
		// A cancelled dialog yields null rather than an empty list; getPin treats both as no
		// input.
		if (cancelled)
			return null;
		List<char[]> pins = new ArrayList<char[]>();
		if (pinField != null) {
			// Disabled fields give a null entry so that list positions stay fixed: index 0 is the
			// first field and index 1 the second. An empty field gives an empty array, not null.
			pins.add(pinField.isDisabled() ? null 
					: pinField.getText().toCharArray());
		}
		if (pinConfirmField != null) {
			pins.add(pinConfirmField.isDisabled() ? null
					: pinConfirmField.getText().toCharArray());
		}
		return pins;
	}
	
	@Override
	public void dismiss() {
		// Closing through the cancel button runs the same handler, so the dialog is marked
		// cancelled.
		cancelButton.fire();
	}
	
	private static String secondaryKey(
			String tokenKey, String tokenId, long keyIndex, boolean pin1) {
			// tokenId and keyIndex are not part of this key, so every key with the same tokenKey
			// shares it; the suffix names which PIN the entry holds.
			String secondaryKey = "secondary_" + 
					tokenKey +
					(pin1 ? "(PIN 1)" : "(PIN 2)");
			return secondaryKey;
	}
	
	/**
	 * Get PIN by token key
	 * @param title dialog title
	 * @param parent parent window
	 * @param tokenKey key to PIN cache, typically key id
	 * @param tokenId key identifier
	 * @param keyIndex key index in token
	 * @param certificate related certificate
	 * @param isRetry whether tries to enter pin again
	 * @param pinCache PIN cache
	 * @return PIN
	 */
	public static synchronized char[] getPin(String title, Stage parent,
			String tokenKey, String tokenId,
			long keyIndex, X509Certificate certificate,
			boolean isRetry, boolean dualPin,
			Map<String, char[]> pinCache) {
		// For example, tokenKey K, tokenId T and keyIndex 3 give the cache key KT3.
		String key = tokenKey + tokenId + keyIndex;
		LOG.debug("getPIN: tokenKey: " + key + ", isRetry: " + isRetry);
		// try cache
		if(pinCache.containsKey(key)) {
			if(isRetry) {
				// remove old pin and continue to accept new one
				pinCache.remove(key);
			} else {
				return pinCache.get(key);
			}
		}
		boolean pin1 = PinLabels.hasPin1Marker(tokenId);
		boolean pin2 = PinLabels.hasPin2Marker(tokenId);
		// On a retry the secondary entry is skipped too, so a retry always opens the dialog.
		if((pin1 || pin2) && !isRetry) {
			// A PIN 1 token looks for secondary_K(PIN 1), the PIN 1 value stored by an earlier
			// dialog for a PIN 2 token with the same tokenKey.
			String otherKey = secondaryKey(tokenKey, tokenId, keyIndex, pin1);
			LOG.debug("getPIN: secondaryKey get: " + otherKey);
			if(pinCache.containsKey(otherKey)) {
				return pinCache.get(otherKey);
			}
		}
		// ask pin
		PinDialog dialog = new PinDialog(title, tokenKey, tokenId, keyIndex, certificate, isRetry, dualPin);
		@SuppressWarnings("unchecked")
		List<char[]> pins = (List<char[]>)dialog.showAndGetResult(parent);
		char[] pin = null;
		if(pins != null && pins.size() != 0) {
			if((pin1 || pin2) && pins.size() == 2) {
				// For a PIN 1 token with tokenKey K, pin is the first field, and the second
				// field's value is cached as secondary_K(PIN 2), where a later PIN 2 token finds
				// it.
				pin = pin1 ? pins.get(0) : pins.get(1);
				char[] otherPin = pin1 ? pins.get(1) : pins.get(0);
				if(otherPin != null) {
					String otherKey = secondaryKey(tokenKey, tokenId, keyIndex, pin2);
					LOG.debug("getPIN: secondaryKey put: " + otherKey);
					pinCache.put(otherKey, otherPin);
				}
			} else {
				pin = pins.get(0);
			}
		}
		// A null pin, for example after cancel, is returned without caching.
		if(pin != null) {
			pinCache.put(key, pin);
		}
		return pin;
	}
	
	@Override
	public Object getResult() {
		return getPins();
	}
}
