/*
 * Shows an edoc validation result as a tree in a modal window. The static show method calls
 * initStage, which builds a root carrying the overall critical status icon, a timestamp entry and
 * the nested results from addResults, then blocks in showAndWait. The window closes through
 * dismiss, from the close button, ESC as cancel button, or the tree's ESC key handler.
 */
package lv.synerix.signanywhere.edocdialogs;

import java.text.MessageFormat;
import java.util.Date;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.DateFormats;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;
import lv.pasts.eme.edoc.EDOCValidatorResult;

/**
 * Container around edoc validation result tree view. Closes on escape key.
 *
 */
public class ValidationResultContainer extends StageDialog {

	private Button closeButton;
	private VBox contentBox;

	private EDOCValidatorResult result;

	public static void show(final Stage stage, final EDOCValidatorResult result) {
		new ValidationResultContainer(result).initStage(stage, Modality.WINDOW_MODAL);
	}

	public ValidationResultContainer(final EDOCValidatorResult result) {
		super();
		this.result = result;
	}

	@Override
	protected void initStage(final Stage owner, final Modality modality) {
		super.initStage(owner, modality);
		stage.setTitle(LocalizedStrings.getString("EDocValidatorResultContainer.0"));

		stage.setWidth(650);
		stage.setHeight(550);

		this.closeButton = new Button(LocalizedStrings.getString("close"));
		closeButton.setMinWidth(80);
		closeButton.setCancelButton(true);
		closeButton.setOnAction(new ResultCloseHandler(this));

		HBox buttonPane = new HBox(10);
		buttonPane.setAlignment(Pos.CENTER_RIGHT);
		buttonPane.setPadding(new Insets(10));
		buttonPane.getStyleClass().add("button-pane");
		buttonPane.getChildren().addAll(closeButton);

		final TreeItem<String> rootItem = new TreeItem<>(LocalizedStrings.getString("EDocValidatorResultContainer.3"));
		rootItem.setExpanded(true);
		// The root icon reflects the critical result's status: through getStatusIcon, 1 is green,
		// 2 red, 3 yellow, anything else gray.
		rootItem.setGraphic(new ImageView(ValidatorContainer.getStatusIcon(result.getCriticalResult().getCheckStatus())));

		// The timestamp is the current time when the window is built, not a time taken from the
		// result.
		final TreeItem<String> item = new TreeItem<>(MessageFormat.format(
				LocalizedStrings.getString("EDocValidatorResultContainer.1"),
				DateFormats.DATE_TIME.format(new Date())));
		// Always uses status 1, so this entry shows the green icon whatever the result is.
		item.setGraphic(new ImageView(ValidatorContainer.getStatusIcon(1)));
		rootItem.getChildren().add(item);

		addResults(rootItem, result);

		final TreeView<String> treeView = new TreeView<>(rootItem);
		VBox.setVgrow(treeView, Priority.ALWAYS);
		// Catches ESC pressed while the tree has focus and closes the dialog through
		// EscapeKeyHandler.
		treeView.addEventHandler(KeyEvent.KEY_PRESSED, new EscapeKeyHandler(this));

		final VBox treeBox = new VBox();
		treeBox.setPadding(new Insets(10));
		treeBox.getChildren().add(treeView);
		VBox.setVgrow(treeBox, Priority.ALWAYS);

		this.contentBox = new VBox();
		contentBox.getChildren().addAll(treeBox, buttonPane);
		contentBox.getStyleClass().add("SA_THEME");

		final Scene scene = new Scene(contentBox);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl());

		stage.setScene(scene);
		stage.showAndWait();
	}

	/**
	 * Walks the results depth-first: each child becomes one node appended to tree, with its
	 * reasons first as leaves and its nested results after them through the recursive call. For
	 * example, a child with two reasons and one nested result yields a node with three children,
	 * two reason leaves and then the nested node.
	 */
	public void addResults(final TreeItem<String> tree, final EDOCValidatorResult result) {
		for (EDOCValidatorResult vr : result.getResults()) {
			TreeItem<String> validatorItem = new TreeItem<>();
			// Both branches set the same icon; only a non-empty reasons array adds leaf nodes.
			if (vr.getReasons().length == 0) {
				validatorItem.setGraphic(new ImageView(ValidatorContainer.getStatusIcon(vr.getCriticalResult().getCheckStatus())));
			} else {
				validatorItem.setGraphic(new ImageView(ValidatorContainer.getStatusIcon(vr.getCriticalResult().getCheckStatus())));
				for (String reason : vr.getReasons()) {
					final TreeItem<String> reasonItem = new TreeItem<>(reason);
					// Reason leaves take the icon of the parent result's critical status, since a
					// reason string carries no status of its own.
					reasonItem.setGraphic(new ImageView(ValidatorContainer.getStatusIcon(vr.getCriticalResult().getCheckStatus())));
					validatorItem.getChildren().add(reasonItem);
				}
			}
			String title = EdocMessages.validatorMessage(vr.getType());
			if (vr.getDescription() != null) {
				// A non-null description is appended in parentheses, so message M with description
				// D gives "M (D)".
				title = title + " (" + vr.getDescription() + ")";
			}
			validatorItem.setValue(title);
			addResults(validatorItem, vr);
			tree.getChildren().add(validatorItem);
		}
	}

	@Override
	public void dismiss() {
		stage.close();
	}
}
