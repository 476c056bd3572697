/*
 * Dialog that asks for a six-digit CAN for a token and hands it back as the dialog result.
 * initStage builds the form: the token label prefilled in a text field, a numeric CAN field whose
 * text changes go to a CanLengthListener, and confirm and close buttons. Confirm is enabled only
 * when the field holds exactly six characters. Confirming stores the text and closes; dismissing
 * clears it and closes. requestCan shows the dialog and returns the stored value.
 */
package lv.synerix.signanywhere.security;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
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

import lv.synerix.signanywhere.FormGrid;
import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.dialog.NumericTextField;
import lv.synerix.signanywhere.dialog.ResultDialog;
import lv.synerix.signanywhere.resource.StyleNames;

public class PaceUnlockDialog extends ResultDialog {
    private static final int WIDTH = 420;
    private static final int HEIGHT = 240;
    /**
     * Exact length the CAN text must have before confirming is allowed.
     */
    private static final int CAN_LENGTH = 6;

    private final TokenEntry token;
    private TextField cardField;
    NumericTextField canField;
    private Button confirmButton;
    private Button closeButton;
    /**
     * Null until confirm stores the field text and reset to null by dismiss; getResult returns
     * this value.
     */
    private String enteredCan;

    public PaceUnlockDialog(final TokenEntry token) {
        this.token = token;
    }

    @Override
    protected void initStage(final Stage owner, final Modality modality) {
        // The stage configured below is used right after this call, so the superclass setup must
        // stay first.
        super.initStage(owner, modality);
        stage.setTitle(LocalizedStrings.getString("PACEUnlockDialog.0"));
        stage.setResizable(true);
        stage.setMinWidth(WIDTH);
        stage.setMinHeight(HEIGHT);

        FormGrid grid = new FormGrid();
        grid.setPadding(new Insets(10));
        VBox.setVgrow(grid, Priority.ALWAYS);
        cardField = grid.addInput(LocalizedStrings.getString("PACEUnlockDialog.1"));
        // Prefilled with the token's label so the user can see which token the CAN is for.
        cardField.setText(token.getLabel());
        canField = new NumericTextField();
        // The listener is given this dialog rather than the field, so it can act on the dialog's
        // state when the text changes.
        canField.textProperty().addListener(new CanLengthListener(this));
        grid.addLabeledRow(LocalizedStrings.getString("PACEUnlockDialog.2"), canField);
        grid.addSeparator();
        Label label = new Label(LocalizedStrings.getString("PACEUnlockDialog.3"));
        label.setWrapText(true);
        grid.addFullRow(label);

        confirmButton = new Button(LocalizedStrings.getString("confirm"));
        // Default button fires on Enter and cancel button on Escape, so the keyboard maps to
        // confirm and dismiss.
        confirmButton.setDefaultButton(true);
        // Starts disabled; updateConfirmState at the end of setup recomputes it from the field
        // text.
        confirmButton.setDisable(true);
        confirmButton.setMinWidth(80);
        confirmButton.setOnAction(event -> confirm());
        closeButton = new Button(LocalizedStrings.getString("close"));
        closeButton.setCancelButton(true);
        closeButton.setMinWidth(80);
        closeButton.setOnAction(event -> dismiss());

        HBox buttonBox = new HBox(5);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        buttonBox.getStyleClass().add("button-pane");
        buttonBox.setPadding(new Insets(10));
        buttonBox.getChildren().addAll(confirmButton, closeButton);

        VBox content = new VBox();
        content.getChildren().addAll(grid, buttonBox);

        StackPane root = new StackPane();
        root.setPrefSize(WIDTH, HEIGHT);
        root.getChildren().add(content);
        StackPane.setAlignment(content, Pos.TOP_LEFT);

        root.getStyleClass().add("SA_THEME");
        Scene scene = new Scene(root);
        scene.getStylesheets().add(StyleNames.getStylesheetUrl());
        stage.setScene(scene);
        // Sizes the window to the preferred size set on the root pane.
        stage.sizeToScene();

        updateConfirmState();
    }

    private void confirm() {
        // The text is captured before the stage closes, so getResult can return it afterwards.
        enteredCan = canField.getText();
        stage.close();
    }


    final void updateConfirmState() {
        // Null or any length other than six keeps Confirm disabled; for example "12345" disables
        // it and "123456" enables it.
        confirmButton.setDisable(canField.getText() == null || canField.getText().length() != CAN_LENGTH);
    }


    public String getEnteredCan() {
        return enteredCan;
    }

    @Override
    public void dismiss() {
        // Clearing the value makes the dialog result null when the user closes the dialog through
        // the close button.
        enteredCan = null;
        stage.close();
    }

    @Override
    public void centerDialog() {
        center();
        // Focus goes to the CAN field after centering, so the user can type at once.
        canField.requestFocus();
    }

    public static String requestCan(final Stage owner, final TokenEntry token) {
        PaceUnlockDialog dialog = new PaceUnlockDialog(token);
        // The cast relies on getResult returning the entered CAN string, or null after dismiss.
        String pin = (String) dialog.showAndGetResult(owner);
        return pin;
    }

    @Override
    public Object getResult() {
        return getEnteredCan();
    }
}
