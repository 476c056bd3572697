/*
 * Builds a dialog that shows the request's description in one text field and collects a code in a
 * CodeField. A PinTextListener is attached to the code field's text, and updateConfirmState
 * enables the confirm button only when the code has exactly PIN_LENGTH characters. Confirm stores
 * the typed code and closes the stage, while cancel clears the result and closes it. The static
 * show method creates the dialog, waits on it and casts the returned object to String. buildDialog
 * must run before updateConfirmState, confirm or focus, because it creates the fields they use.
 */
package lv.synerix.signanywhere.security;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.Messages;
import lv.synerix.signanywhere.FormPane;
import lv.synerix.signanywhere.ui.AbstractDialog;
import lv.synerix.signanywhere.ui.CodeField;
import lv.synerix.signanywhere.resource.StyleSheets;

public class PaceUnlockDialog extends AbstractDialog {
    private static final int WIDTH = 420;
    private static final int HEIGHT = 240;
    /**
     * Exact number of characters the code must have; with 5 or 7 characters the confirm button
     * stays disabled.
     */
    private static final int PIN_LENGTH = 6;
    
	private final UnlockRequest request;
	private TextField pinField;
	CodeField codeField;
	private Button confirmButton;
	private Button cancelButton;
	/**
	 * Stays null unless confirm runs, and cancel sets it back to null, so a null result means no
	 * code was confirmed.
	 */
	private String result;
	
	public PaceUnlockDialog(UnlockRequest request) {
		this.request = request;
	}
	
	@Override protected void buildDialog(Stage owner, Modality modality) {
		super.buildDialog(owner, modality);
		this.dialogStage.setTitle(Messages.getString("PACEUnlockDialog.0"));
		this.dialogStage.setResizable(true);
		this.dialogStage.setMinWidth(WIDTH);
		this.dialogStage.setMinHeight(HEIGHT);

		FormPane form = new FormPane();
		form.setPadding(new Insets(10));
		VBox.setVgrow(form, Priority.ALWAYS);

		this.pinField = form.addTextField(Messages.getString("PACEUnlockDialog.1"));
		// This field shows the request's description rather than taking the code; the code is read
		// only from codeField.
		pinField.setText(request.getDescription());

		codeField = new CodeField();
		// The listener is registered before the field is shown, so every edit is seen from the
		// first keystroke.
		codeField.textProperty().addListener(new PinTextListener(this));
		form.addField(Messages.getString("PACEUnlockDialog.2"), codeField);
		form.addSeparator();
		Label hint = new Label(Messages.getString("PACEUnlockDialog.3"));
		hint.setWrapText(true);
		form.addNode(hint);

		this.confirmButton = new Button(Messages.getString("confirm"));
		confirmButton.setDefaultButton(true);
		// Starts disabled because the code field is empty; the call at the end of buildDialog
		// re-evaluates it once all nodes exist.
		confirmButton.setDisable(true);
		confirmButton.setMinWidth(80);
		confirmButton.setOnAction(e -> confirm());

		this.cancelButton = new Button(Messages.getString("close"));
		cancelButton.setCancelButton(true);
		cancelButton.setMinWidth(80);
		cancelButton.setOnAction(e -> cancel());

		HBox buttonPane = new HBox(5);
		buttonPane.setAlignment(Pos.CENTER_RIGHT);
		buttonPane.getStyleClass().add("button-pane");
		buttonPane.setPadding(new Insets(10));
		buttonPane.getChildren().addAll(new Node[] {confirmButton, cancelButton});

		VBox contentPane = new VBox();
		contentPane.getChildren().addAll(new Node[] {form, buttonPane});

		StackPane stackPane = new StackPane();
		stackPane.setPrefSize(WIDTH, HEIGHT);
		stackPane.getChildren().add(contentPane);
		StackPane.setAlignment(contentPane, Pos.TOP_LEFT);
		stackPane.getStyleClass().add("SA_THEME");

		Scene scene = new Scene(stackPane);
		scene.getStylesheets().add(StyleSheets.getStylesheetUrl());
		dialogStage.setScene(scene);
		dialogStage.sizeToScene();
		// Runs after the scene is built so that both codeField and confirmButton are assigned
		// before they are read.
		updateConfirmState();
	}
	
	private void confirm() {
		this.result = codeField.getText();
		this.dialogStage.close();
	}

	final void updateConfirmState() {
		String code = codeField.getText();
		// A null text counts as invalid; for example "12345" disables the button, and "123456"
		// enables it.
		confirmButton.setDisable(code == null || code.length() != PIN_LENGTH);
	}

	public String getResult() {
		return this.result;
	}
	
	@Override public void cancel() {
		this.result = null;
		this.dialogStage.close();
	}
	
	@Override public void focus() {
		refresh();
		// refresh runs first, then the code field takes focus so typing goes straight into the
		// code.
		codeField.requestFocus();
	}
	
	public static String show(Stage owner, UnlockRequest request) {
		PaceUnlockDialog d = new PaceUnlockDialog(request);
		// Whatever showAndWait returns is cast to String, so a cancelled dialog gives null to the
		// caller.
		return (String)d.showAndWait(owner);
	}

	@Override public Object getDialogResult() {
		return getResult();
	}
}
