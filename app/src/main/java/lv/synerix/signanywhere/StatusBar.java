/*
 * Shows a three-step progress strip at the bottom of the panel. Three labels carry "current" and
 * "previous" style classes that mark the step the document has reached. updateStatus picks the
 * step from the document and applyStatus sets the classes. The first label also acts as a link
 * back to the start page when the clickable flag is set.
 */
package lv.synerix.signanywhere;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import lv.synerix.signable.SignableDoc;
import lv.synerix.signable.TemplateSignableDoc;
import lv.synerix.signanywhere.dialog.NodeUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bar that is located at bottom
 */
final class StatusBar extends HBox {

	private final static Logger LOGGER = LogManager.getLogger(StatusBar.class);

	private final static String currentStyle = "current";
	private final static String previousStyle = "previous";
	private final static String clickableStyle = "clickable";

	private Label leftLabel;
	private Label centerLabel;
	private Label rightLabel;
	/**
	 * Read by StatusBarClickHandler to decide whether a click on the first label does anything;
	 * every applyStatus call sets it.
	 */
	boolean clickable = false;

	public StatusBar(SignPanel panel) {
		super();
		this.setId("SA_StatusBar");
		GridPane gridPane = new GridPane();
		gridPane.setAlignment(Pos.CENTER);
		HBox.setHgrow(gridPane, Priority.ALWAYS);
		this.getChildren().add(gridPane);

		leftLabel = createLabel(LocalizedStrings.getString("AppStatusBar.0"));
		gridPane.add(leftLabel, 0, 0);
		centerLabel = createLabel(LocalizedStrings.getString("AppStatusBar.1"));
		gridPane.add(centerLabel, 1, 0);
		rightLabel = createLabel(LocalizedStrings.getString("AppStatusBar.2"));
		gridPane.add(rightLabel, 2, 0);
		rightLabel.getStyleClass().add("last-item");

		leftLabel.addEventHandler(MouseEvent.MOUSE_CLICKED, new StatusBarClickHandler(this, panel));

		showEmpty();
	}

	private Label createLabel(String title) {
		Label label = new Label(title);
		label.setAlignment(Pos.CENTER);
		label.setMinWidth(Label.USE_PREF_SIZE);
		label.setMaxWidth(Double.POSITIVE_INFINITY);
		GridPane.setHalignment(label, HPos.CENTER);
		GridPane.setHgrow(label, Priority.ALWAYS);
		GridPane.setFillWidth(label, Boolean.TRUE);
		return label;
	}

	/**
	 * A null or template doc shows the first step, and a doc with any signatures shows the third.
	 * Otherwise the second step is shown, and the first label is clickable only when getFiles() is
	 * non-null. The modified flag matters only for the third step.
	 */
	public void updateStatus(SignableDoc document, boolean modified) {
		if ((document != null) && !(document instanceof TemplateSignableDoc)) {
			if (document.getSignatureCount() != 0) {
				showSignatureStatus(modified);
			}
			else {
				showFileStatus(document.getFiles() != null);
			}
		}
		else {
			showEmpty();
		}
	}

	public void showEmpty() {
		applyStatus(true, false, false, false, false);
	}

	public void showFileStatus(boolean clickable) {
		applyStatus(false, true, false, false, clickable);
	}

	public void showSignatureStatus(boolean modified) {
		applyStatus(false, false, true, modified, false);
	}

	/**
	 * Labels before the active one get "previous" and the active one gets "current". Example:
	 * showSignatureStatus(false) puts "previous" on all three labels, while with modified true the
	 * last label gets "current" instead. Each call also resets the clickable flag and its style
	 * class.
	 */
	private void applyStatus(boolean leftActive, boolean centerActive, boolean rightActive, boolean modified, boolean clickable) {
		NodeUtils.toggleStyleClass(leftLabel, currentStyle, leftActive);
		NodeUtils.toggleStyleClass(leftLabel, previousStyle, centerActive || rightActive);
		NodeUtils.toggleStyleClass(centerLabel, currentStyle, centerActive);
		NodeUtils.toggleStyleClass(centerLabel, previousStyle, rightActive);
		NodeUtils.toggleStyleClass(rightLabel, currentStyle, rightActive && modified);
		NodeUtils.toggleStyleClass(rightLabel, previousStyle, rightActive && !modified);
		this.clickable = clickable;
		NodeUtils.toggleStyleClass(leftLabel, clickableStyle, clickable);
	}

}
