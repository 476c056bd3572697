/*
 * Shows the license text in a modal window, either just for reading or as a gate the user must
 * accept. showIfChanged hashes the bundled license resources and compares the result with the
 * digest stored in preferences. On a mismatch or any error, it opens the dialog with an accept
 * button, and LicenseAcceptHandler later saves the static licenseDigest. In gate mode the other
 * button exits the application.
 */
package lv.synerix.signanywhere;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.eparaksts.util.Stream;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.synerix.signanywhere.util.FileUtils;
import lv.pasts.eme.util.StringUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * License dialog shows license text
 */
public class LicenseDialog extends StageDialog {
	
	private static final Logger LOG = LogManager.getLogger(LicenseDialog.class);
	
	private boolean acceptRequired = false;
	private TextArea licenseText;
	
	/**
	 * Show license information
	 */
	public static void show(Stage parent) {
		showDialog(parent, false);
	}
	
	/**
	 * Show license information if the accepted license digest differs
	 */
	public static void showIfChanged(Stage parent) {
		// Starts true so that any exception below still shows the dialog, such as a failed
		// resource read or a null stored value making equals throw.
		boolean changed = true;
		try {
			String accepted = AppPreferences.getLicenseAccepted();
			// Kept in the static field because the accept handler saves this exact value; show()
			// never sets it.
			licenseDigest = computeDigest(
				"/license_lv.txt",
				"/license_en.txt");
			LOG.debug("Licences digest: " + licenseDigest + ", accepted digest: " + accepted);
			changed = !accepted.equals(licenseDigest);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		if(changed) {
			showDialog(parent, true);
		}
	}
	
	static String licenseDigest; 
	
	/**
	 * Compute MD5 digest over all licenses
	 * @param resources resources with licenses
	 * @return hex digest 
	 */
	private static String computeDigest(String ... resources) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (String licenseResource : resources) {
				// Resources are hashed one after another into one digest, so their order in the
				// argument list changes the result.
				byte[] buffer = Stream.readStream(LicenseDialog.class.getResourceAsStream(licenseResource));
				String text = new String(buffer, StandardCharsets.UTF_8);
				// normalize line endings
				text = text.replaceAll("\r\n", "\n");
				// With CRLF turned into LF, the digest is the same whichever line endings the
				// resource files were packaged with.
				md5.update(text.getBytes(StandardCharsets.UTF_8));
			}
			String digest = StringUtilities.hex(md5.digest());
			final String unixTextDigest = "1dd1d3f48d16794dc35229ff154ffca9";
			final String temporaryAcceptedVersion = "61debe80154c8ae49d962ba8f00c119a";
			// One fixed digest value is reported as another fixed value, so preferences holding
			// the second still match when the first is computed.
			if(digest.equals(unixTextDigest)) digest = temporaryAcceptedVersion;
			return digest;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	// rethrows any exception unchanged, also checked ones
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original Throwable is thrown as is; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
	
	private static void showDialog(Stage parent, boolean acceptRequired) {
		LicenseDialog dialog = new LicenseDialog(acceptRequired);
		dialog.initStage(parent, Modality.APPLICATION_MODAL);
		// Must run after initStage, because licenseText is created there; showAndWait then blocks
		// until the window closes.
		dialog.centerOnOwner();
		dialog.stage.showAndWait();
	}
	
	LicenseDialog(boolean acceptRequired) {
		this.acceptRequired = acceptRequired;
	}

	@Override
	protected void initStage(Stage parent, Modality modality) {
		super.initStage(parent, modality);
		
		stage.setTitle(LocalizedStrings.getString("LicenseContainer.0"));
		stage.setWidth(650);
		stage.setHeight(350);
		
		// content
		VBox content = new VBox();
		content.getStyleClass().add("content-pane");
		
		licenseText = new TextArea();
		licenseText.setWrapText(true);
		licenseText.setEditable(false);
		licenseText.setFocusTraversable(true);
		content.getChildren().add(licenseText);
		VBox.setVgrow(content, Priority.ALWAYS);
		VBox.setVgrow(licenseText, Priority.ALWAYS);
		// button bar
		
		HBox buttonBar = new HBox(5);
		buttonBar.setAlignment(Pos.CENTER_RIGHT);
		buttonBar.getStyleClass().add("button-pane");
		buttonBar.setPadding(new Insets(10));
		
		// Only gate mode gets an accept button, made the default so Enter accepts.
		if(acceptRequired) {
			Button accept = new Button(LocalizedStrings.getString("LicenseContainer.4")); 
			accept.setMinWidth(80);
			accept.setDefaultButton(true);
			accept.setOnAction(new LicenseAcceptHandler(this));
			buttonBar.getChildren().add(accept);
		}
		
		// This is the cancel button, so Escape triggers it too; its label reads as exit when
		// acceptance is required.
		Button done = new Button(acceptRequired?LocalizedStrings.getString("action_exit.name"):LocalizedStrings.getString("LicenseContainer.1")); 
		done.setMinWidth(80);
		done.setCancelButton(true);
		done.setOnAction(new LicenseCancelHandler(this));
		buttonBar.getChildren().add(done);
		
		// assemble
		VBox panel = new VBox();
		panel.getChildren().addAll(content, buttonBar);
		panel.getStyleClass().add("SA_THEME");
		Scene scene = new Scene(panel);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		stage.setScene(scene);
	}
	
	private void centerOnOwner() {
		// Picks the resource by the current language, for example lv gives /license_lv.txt.
		String licenceFileName = "/license_".concat(LocalizedStrings.getLocale().getLanguage()).concat(".txt");
		licenseText.setText(FileUtils.readResourceText(licenceFileName, "UTF-8"));
	}
	
	@Override
	public void dismiss() {
		// Refusing a required license ends the application rather than just closing the window.
		if(acceptRequired) {
			SignAnywhere.exit();
		} else {
			stage.close();
		}
	}
	
}
