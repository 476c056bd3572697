/*
 * Shows the release notes for the current version in a modal window. When show is called with the
 * opt-out option, it returns early if the user disabled the notes or already accepted this version
 * with the same digest. Otherwise it builds the stage, fills it from the items and blocks until
 * the window closes. DialogOkHandler on the OK button records acceptance and closes the window
 * through dismiss.
 */
package lv.synerix.signanywhere;

import java.text.MessageFormat;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.dialog.MessagePane;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VersionInfoDialog extends StageDialog {
	private static final Logger LOG = LogManager.getLogger(VersionInfoDialog.class);

	VersionInfo info;
	boolean showOptOut = false;
	private MessagePane content;

	public static void show(Stage owner, boolean showOptOut) {
		VersionInfo info = VersionInfo.load(true);
		if (info == null) {
			return;
		}
		if (showOptOut) {
			if (!AppPreferences.isShowAboutVersionInfo()) {
				LOG.debug("VersionInfo disabled by user preferences");
				return;
			}
			String digest = info.getDigest();
			String acceptedDigest = AppPreferences.getVersionAccepted(info.getVersion());
			LOG.debug("VersionInfo digest: " + digest + ", accepted digest: " + acceptedDigest);
			// If the digest has changed since acceptance, the notes are shown again.
			if (acceptedDigest.equals(digest)) {
				return;
			}
		}
		// Order matters: initStage creates the content pane that fillContent fills.
		VersionInfoDialog dialog = new VersionInfoDialog(info, showOptOut);
		dialog.initStage(owner, Modality.APPLICATION_MODAL);
		dialog.fillContent();
		dialog.stage.showAndWait();
	}

	private VersionInfoDialog(VersionInfo info, boolean showOptOut) {
		this.info = info;
		this.showOptOut = showOptOut;
	}

	@Override
	protected void initStage(Stage owner, Modality modality) {
		super.initStage(owner, modality);
		String title = MessageFormat.format(LocalizedStrings.getString("VersionInfoContainer.1"),
				SignAnywhere.getTitle(), SignAnywhere.getProductVersion());
		stage.setTitle(title);
		stage.setWidth(520.0);
		stage.setHeight(320.0);

		content = new MessagePane();
		VBox.setVgrow(content, Priority.ALWAYS);

		HBox buttonBox = new HBox(5.0);
		buttonBox.setAlignment(Pos.CENTER_RIGHT);
		buttonBox.getStyleClass().add("button-pane");
		buttonBox.setPadding(new Insets(10.0));

		// The box is always created, because DialogOkHandler reads it. It is placed in the layout,
		// with a spring pushing the OK button right, only when showOptOut is set.
		CheckBox optOutCheckBox = new CheckBox();
		optOutCheckBox.setText(LocalizedStrings.getString("VersionInfoContainer.0"));
		if (showOptOut) {
			Region spring = new Region();
			HBox.setHgrow(spring, Priority.ALWAYS);
			buttonBox.getChildren().addAll(optOutCheckBox, spring);
		}

		Button okButton = new Button(LocalizedStrings.getString("ok"));
		okButton.setMinWidth(80.0);
		// As the cancel button, OK also fires on Escape, so closing that way still runs
		// DialogOkHandler.
		okButton.setCancelButton(true);
		okButton.setOnAction(new DialogOkHandler(this, optOutCheckBox));
		buttonBox.getChildren().add(okButton);

		VBox rootBox = new VBox();
		rootBox.getChildren().addAll(content, buttonBox);
		rootBox.getStyleClass().add("SA_THEME");

		Scene scene = new Scene(rootBox);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());
		stage.setScene(scene);
	}

	@Override
	public void dismiss() {
		stage.close();
	}

	// Fills the message pane with the version info items
	private void fillContent() {
		for (int i = 0; i < info.getItems().size(); i++) {
			VersionItem item = info.getItems().get(i);
			// Item types other than title, text and link are ignored.
			if (VersionInfo.TITLE_TAG.equals(item.type)) {
				// A spacer goes before every title that is not the first item, so headings that
				// follow earlier content are separated by 10 units.
				if (i != 0) {
					content.addSpacer(10);
				}
				content.addHeading(item.text);
			} else if (VersionInfo.TEXT_TAG.equals(item.type)) {
				content.addParagraph(item.text);
			} else if (VersionInfo.LINK_TAG.equals(item.type)) {
				content.addLink(item.text, item.data);
			}
		}
	}
}
