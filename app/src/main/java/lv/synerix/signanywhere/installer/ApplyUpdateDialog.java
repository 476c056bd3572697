/*
 * Shows a modal window with a status label and a progress bar while an update is applied. show
 * builds the dialog, lays it out in initStage and blocks the caller in showAndWait until the stage
 * is hidden. The update itself does not start here: initStage registers a DialogShownHandler,
 * which starts an ApplyUpdateTask only once the window is visible. That task reads installDir and
 * updateDir from this dialog and drives messageLabel through a binding.
 */
package lv.synerix.signanywhere.installer;

import java.io.File;
import java.text.MessageFormat;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.SignAnywhere;
import lv.synerix.signanywhere.dialog.StageDialog;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplyUpdateDialog extends StageDialog {
    final static Logger LOG = LogManager.getLogger(ApplyUpdateDialog.class);

    /**
     * Package-visible so ApplyUpdateTask can pass both directories to ApplyUpdateManager and to
     * the cleanup command it launches.
     */
    final File installDir;
    final File updateDir;

    private VBox contentBox;

    /**
     * Package-visible because DialogShownHandler binds its text to the running task's message, so
     * nothing else may set it while the task runs.
     */
    Label messageLabel;
    private ProgressBar progressBar;

    private ApplyUpdateDialog(File installDir, File updateDir) {
        super();

        this.installDir = installDir;
        this.updateDir = updateDir;
    }

    /**
     * Returns only after the stage has been hidden. The update runs on a background thread in the
     * meantime.
     */
    public static void show(Stage owner, File installDir, File updateDir) {
        ApplyUpdateDialog dialog = new ApplyUpdateDialog(installDir, updateDir);
        dialog.initStage(owner, Modality.APPLICATION_MODAL);

        dialog.stage.showAndWait();
    }

    @Override
    protected void initStage(Stage owner, Modality modality) {
        super.initStage(owner, modality);

        String msg = LocalizedStrings.getString("ApplyUpdateDialog.0");
        msg = MessageFormat.format(msg, SignAnywhere.getTitle());
        stage.setTitle(msg);

        stage.setWidth(480);
        stage.setHeight(250);

        Label lblTitle = new Label();
        lblTitle.getStyleClass().add("title");

        msg = LocalizedStrings.getString("AboutContainer.2");
        msg = MessageFormat.format(msg, SignAnywhere.getTitle(), SignAnywhere.getProductVersion());
        lblTitle.setText(msg);

        contentBox = new VBox(4);

        msg = LocalizedStrings.getString("ApplyUpdateDialog.1");
        messageLabel = new Label(msg);

        // No progress value is ever set, so the bar stays in JavaFX's indeterminate mode for the
        // whole update.
        progressBar = new ProgressBar();
        progressBar.setPrefHeight(18);
        // Binding to the box width keeps the bar stretched across the dialog when the window is
        // resized.
        progressBar.prefWidthProperty().bind(contentBox.widthProperty());

        contentBox.getChildren().addAll(messageLabel, progressBar);

        VBox topBox = new VBox(10);
        topBox.setPadding(new Insets(10));
        topBox.getChildren().addAll(lblTitle, contentBox);
        VBox.setVgrow(topBox, Priority.ALWAYS);

        VBox rootPane = new VBox();
        rootPane.getChildren().addAll(topBox);
        rootPane.getStyleClass().add("SA_THEME");
        rootPane.getStyleClass().add("background-white");

        Scene scene = new Scene(rootPane);
        scene.getStylesheets().add(StyleNames.getStylesheetUrl());
        stage.setScene(scene);

        // Registering on the shown event means the background update begins only after the window
        // is on screen, so the first status messages have a visible label.
        DialogShownHandler shownHandler = new DialogShownHandler(this);
        stage.setOnShown(shownHandler);
    }

    /**
     * Empty override, so calling dismiss leaves this dialog's stage open.
     */
    @Override
    public void dismiss() { }

}
