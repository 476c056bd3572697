/*
 * An error dialog built from an ErrorReport. initStage lays out an icon and a message pane, then
 * optional detail, advice and technical-details areas. Below them come a Send button, left out for
 * user notifications, and a Close button. Small handler classes keep a reference to the dialog and
 * call its package-private methods: the details button calls showTechnicalDetails, and Send calls
 * showSendDialog, which starts ErrorReportSendThread after confirmation. closeButton is assigned
 * only in initStage, so dismiss and centerDialog rely on the stage having been built first.
 */
package lv.synerix.signanywhere;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.dialog.MessageDialog;
import lv.synerix.signanywhere.dialog.MessagePane;
import lv.synerix.signanywhere.dialog.ResultDialog;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.resource.StyleNames;

public class ErrorReportDialog extends ResultDialog<Void> {

  private static final int SCENE_WIDTH = 400;
  private static final int SCENE_HEIGHT = 180;
  ErrorReport report;
  private VBox detailsBox;
  private MessagePane messageArea;
  private Button closeButton;

  ErrorReportDialog(ErrorReport err) {
    report = err;
  }

  @Override
  protected void initStage(final Stage mainStage, Modality mode) {
    super.initStage(mainStage, mode);

    //Create title
    stage.setTitle(report.getTitle());
    stage.setResizable(true);

    //Top panel with icon and paragraph
    HBox topPane = new HBox(10.0);
    topPane.setAlignment(Pos.TOP_LEFT);
    topPane.setPadding(new Insets(10.0));

    //Create icon image
    if (report.isNotifyUser()) {
      ImageView iconImage = new ImageView(ImageResources.icon48("sign_warning.png"));
      topPane.getChildren().add(iconImage);
    } else {
      ImageView iconImage = new ImageView(ImageResources.icon48("error.png"));
      topPane.getChildren().add(iconImage);
    }

    VBox vbox = new VBox(10.0);
    topPane.getChildren().add(vbox);
    HBox.setHgrow(vbox, Priority.ALWAYS);

    messageArea = new MessagePane("message-area-noborder", 0);
    messageArea.setMinHeight(60.0);
    messageArea.addParagraph(report.getMessage());
    vbox.getChildren().add(messageArea);
    VBox.setVgrow(messageArea, Priority.ALWAYS);

    //Optional detail line
    if (report.getDetail() != null) {
      messageArea.addSpacer(10);
      messageArea.addParagraph(report.getDetail());
    }

    //Optional advice
    if (report.getAdvice() != null) {
      // For the locked-PIN reason, the advice text becomes a link that dismisses this dialog and
      // opens PIN administration over mainStage. Other advice is shown together with the report's
      // suggestion through addLink.
      if (ErrorReport.ReasonCode.R_0003_CARD_PIN_LOCKED.equals(report.getReason())) {
        Hyperlink openHelp = new Hyperlink(report.getAdvice());
        openHelp.setOnAction(new PinLockedLinkHandler(this, mainStage));
        messageArea.addNode(openHelp);
      } else {
        messageArea.addLink(report.getAdvice(), report.getSuggestion());
      }
    }

    // detailsBox exists only when technical details exist. showTechnicalDetails depends on it and is
    // reachable only through the button created here.
    if (report.getTechnicalDetails() != null) {
      detailsBox = new VBox();
      vbox.getChildren().add(detailsBox);
      VBox.setVgrow(detailsBox, Priority.SOMETIMES);
      Button details = new Button(LocalizedStrings.getString("ErrorMessageDialog.0"));
      details.setOnAction(new ShowDetailsHandler(this));
      detailsBox.getChildren().add(details);
    }

    //Buttons
    HBox buttonPane = new HBox(10.0);
    buttonPane.setAlignment(Pos.CENTER);
    buttonPane.setPadding(new Insets(10.0));
    buttonPane.getStyleClass().add("button-pane");

    Button button = null;
    if (!report.isNotifyUser()) {
      //Button send    
      button = new Button(LocalizedStrings.getString("ErrorMessageDialog.1"));
      button.setOnAction(new SendReportHandler(this));
      button.setMinWidth(120);
      buttonPane.getChildren().add(button);
    }

    //Button close    
    button = closeButton = new Button(LocalizedStrings.getString("MessageDialog.11"));
    button.setCancelButton(true);
    button.setDefaultButton(true);
    button.setOnAction(new CloseDialogHandler(this));
    button.setMinWidth(120);

    buttonPane.getChildren().add(button);

    //Create root pane
    VBox rootPane = new VBox();
    rootPane.getStyleClass().add("message-box");
    rootPane.getChildren().addAll(topPane, buttonPane);

    rootPane.getStyleClass().add("SA_THEME");
    VBox.setVgrow(topPane, Priority.ALWAYS);

    Scene scene = new Scene(rootPane, SCENE_WIDTH, SCENE_HEIGHT);
    scene.getStylesheets().add(StyleNames.getStylesheetUrl());
    stage.setScene(scene);

    // The minimum size is at least 500x300. With the 400x180 scene, max(500, 400) gives 500 and
    // max(300, 180) gives 300.
    stage.setMinWidth(Math.max(500.0, scene.getWidth()));
    stage.setMinHeight(Math.max(300.0, scene.getHeight()));
  }

  @Override
  public void dismiss() {
    // Firing the button runs CloseDialogHandler, so closing goes through the same path as a click.
    closeButton.fire();
  }

  @Override
  public Void getResult() {
    return null;
  }

  @Override
  public void centerDialog() {
    center();
    closeButton.requestFocus();
  }

  /**
   * Swaps the grow priorities so the details area, rather than the message, takes the spare
   * height.
   */
  final void showTechnicalDetails() {
    VBox.setVgrow(messageArea, Priority.SOMETIMES);
    VBox.setVgrow(detailsBox, Priority.ALWAYS);
    // Removes the Details button itself, so the details are shown once and the button cannot be
    // pressed again.
    detailsBox.getChildren().clear();

    TextArea arr = new TextArea(report.getTechnicalDetails());
    arr.setEditable(false);
    arr.setFocusTraversable(false);
    arr.setPrefRowCount(4);
    arr.setPrefColumnCount(40);

    detailsBox.getChildren().add(arr);
    VBox.setVgrow(arr, Priority.ALWAYS);

    boolean change = false;
    final int DETAILS_MIN_WIDTH = 600;
    // Grows the window to at least 600x380 and re-centers only if the size changed. A 500x300
    // window becomes 600x380 and is centered, while a 700x400 window is left alone.
    if (stage.getWidth() < DETAILS_MIN_WIDTH) {
      stage.setWidth(DETAILS_MIN_WIDTH);
      change = true;
    }
    final int DETAILS_MIN_HEIGHT = 380;
    if (stage.getHeight() < DETAILS_MIN_HEIGHT) {
      stage.setHeight(DETAILS_MIN_HEIGHT);
      change = true;
    }
    if (change) {
      center();
    }
  }

  /**
   * Shows confirmation dialog and start error report sending.
   */
  final void showSendDialog() {
    String[] buttons = new String[]{LocalizedStrings.getString("ErrorMessageDialog.3"), LocalizedStrings
      .getString("ErrorMessageDialog.4")};

    //Ask for confirmation (first button sends)
    int confirmClick = MessageDialog
      .showMessageWithButtons(stage, LocalizedStrings.getString("ErrorMessageDialog.5"),
        LocalizedStrings.getString("ErrorMessageDialog.6"), null, 2, 2, buttons);
    // Any other result leaves the report unsent and this dialog open.
    if (confirmClick == 1) {
      new ErrorReportSendThread(this).start();
    }
  }

  /**
   * Shows error report dialog.
   *
   * @param owner parent window
   * @param description error description
   * @param t root exception
   */
  public static void showError(Stage owner, String description, Throwable t) {
    ErrorReport report = ErrorReport.create(description, t);
    new ErrorReportDialog(report).showAndGetResult(owner);
  }
}
