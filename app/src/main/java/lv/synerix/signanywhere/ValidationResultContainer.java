/*
 * Shows a validation result as a tree inside a window-modal dialog. show builds the dialog, and
 * initStage ends in showAndWait, so show returns only after the user closes it with the Close
 * button, which is also the cancel button, or with Escape in the tree; both paths lead to dismiss.
 * The tree's root carries the overall status icon, its first child shows the validation date, and
 * addResultItems adds the nested results below that.
 */
package lv.synerix.signanywhere;

import java.text.MessageFormat;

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

import lv.eparaksts.validation.ValidationResult;
import lv.eparaksts.validation.ValidationStatus;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;

/**
 * Showing validation result.
 */
class ValidationResultContainer extends StageDialog {

	private Button closeButton;
	private VBox root;
	
	private ValidationResult result;

	public static void show(Stage parent, ValidationResult result) {
		new ValidationResultContainer(result).initStage(parent, Modality.WINDOW_MODAL);
	}
	
	public ValidationResultContainer(ValidationResult result) {
		this.result = result; 
	}
	
	@Override
	protected void initStage(Stage parent, Modality modality) {
		super.initStage(parent, modality);
		
		stage.setTitle(LocalizedStrings.getString("ValidationResultContainer.0"));
		stage.setWidth(650);
		stage.setHeight(550);

		closeButton = new Button(LocalizedStrings.getString("close"));
		closeButton.setMinWidth(80);
		closeButton.setCancelButton(true);
		closeButton.setOnAction(new CloseHandler(this));
		
		HBox buttonBox = new HBox(10);
		buttonBox.setAlignment(Pos.CENTER_RIGHT);
		buttonBox.setPadding(new Insets(10));
		buttonBox.getStyleClass().add("button-pane");
		buttonBox.getChildren().addAll(closeButton);
		
		TreeItem<String> rootItem = new TreeItem<String>(LocalizedStrings.getString("ValidationResultContainer.1"));
		rootItem.setExpanded(true);
		rootItem.setGraphic(new ImageView(ValidationContainer.statusIcon(result.getStatus())));
		
		TreeItem<String> rootResultItem = new TreeItem<String>(MessageFormat.format(LocalizedStrings.getString("ValidationResultContainer.2"), DateFormats.DATE.format(result.getValidationDate())));
		// The date row always gets the green PASSED icon, whatever the overall status is.
		rootResultItem.setGraphic(new ImageView(ValidationContainer.statusIcon(ValidationStatus.PASSED)));
		rootItem.getChildren().add(rootResultItem);
		
		addResultItems(rootItem, result);
		
		TreeView<String> resultView = new TreeView<String>(rootItem);
		VBox.setVgrow(resultView, Priority.ALWAYS);
		// Escape on the focused tree is handled here, in addition to the Close button acting as
		// the cancel button.
		resultView.addEventHandler(KeyEvent.KEY_PRESSED, new EscapeKeyHandler(this));
		
		VBox contentBox = new VBox();
		contentBox.setPadding(new Insets(10));
		contentBox.getChildren().add(resultView);
		VBox.setVgrow(contentBox, Priority.ALWAYS);
		
		root = new VBox();
		root.getChildren().addAll(contentBox, buttonBox);
		root.getStyleClass().add("SA_THEME");
		
		Scene scene = new Scene(root);
		scene.getStylesheets().add(StyleNames.getStylesheetUrl()); 
		
		stage.setScene(scene);
		stage.showAndWait();
		
	}

	/**
	 * Adds one node for each sub-result, recursing depth first. Under that node, its reasons come
	 * first, each with the sub-result's status icon, and its own sub-results come after them. The
	 * node label is the type text from ValidationTexts.
	 */
	public void addResultItems(TreeItem<String> parentItem, ValidationResult validationResult) {
		for (ValidationResult subResult : validationResult.getResults()) {
			TreeItem<String> resultItem = new TreeItem<String>();
			resultItem.setGraphic(new ImageView(ValidationContainer.statusIcon(subResult.getStatus())));
			for (String reason : subResult.getReasons()) {
				TreeItem<String> reasonItem = new TreeItem<String>(reason);
				reasonItem.setGraphic(new ImageView(ValidationContainer.statusIcon(subResult.getStatus())));
				resultItem.getChildren().add(reasonItem);
			}
			String resultValue = ValidationTexts.typeMessage(subResult.getType());
			// Example: a sub-result whose description is "A" is labelled as the type text followed
			// by " (A)"; with a null description, the label is the type text alone.
			if (subResult.getDescription()!=null) {
				resultValue += " (" + subResult.getDescription() + ")";
			}
			resultItem.setValue(resultValue);
			addResultItems(resultItem, subResult);
			parentItem.getChildren().add(resultItem);
		}
	}

	@Override
	public void dismiss() {
		stage.close();
	}
	
}
