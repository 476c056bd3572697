/*
 * Shows a window with one button per signature flow and records which one the user picked. The
 * static show method offers only the flows that have titles in FLOW_TITLES. It skips the window
 * when zero or one flow is available. Otherwise it builds the dialog, lets initStage lay it out,
 * and reads the choice back through getResult and getValue. A flow button stores its flow and
 * closes the stage, while Cancel or closing the window leaves the choice null.
 */
package lv.synerix.signanywhere.flow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lv.synerix.signanywhere.LocalizedStrings;
import lv.synerix.signanywhere.dialog.ResultDialog;
import lv.synerix.signanywhere.resource.ImageResources;
import lv.synerix.signanywhere.resource.StyleNames;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Signature flow selection dialog.
 */
public class SignatureFlowDialog extends ResultDialog {

  private static final Logger logger =
      LogManager.getLogger(SignatureFlowDialog.class);

  private static final int WIDTH = 400;
  private static final int ROW_HEIGHT = 60;

  /**
   * Insertion order sets both the button order and the list that show builds, so TX comes first; a
   * flow missing from this map gets a button with no title text.
   */
  private static final Map<SignatureFlow, String> FLOW_TITLES =
      new LinkedHashMap<>();

  private Button cancelButton;
  private final List<SignatureFlow> flows;

  /**
   * Stays null unless a flow button is pressed, which is how callers tell a cancel from a choice.
   */
  private SignatureFlow selectedFlow = null;

  static {
    FLOW_TITLES.put(SignatureFlow.TX, LocalizedStrings.getString("SignatureFlowDialog.0"));
    FLOW_TITLES.put(SignatureFlow.SC, LocalizedStrings.getString("SignatureFlowDialog.1"));
  }

  public SignatureFlowDialog(List<SignatureFlow> flows) {
    this.flows = flows;
  }

  @Override
  protected void initStage(Stage owner, Modality modality) {
    super.initStage(owner, modality);
    stage.setTitle(LocalizedStrings.getString("SignatureFlowDialog.2"));
    stage.setResizable(true);
    HBox topPane = new HBox(10);
    topPane.setAlignment(Pos.TOP_LEFT);
    topPane.setPadding(new Insets(10));
    VBox centerPane = new VBox(10);
    topPane.getChildren().add(centerPane);
    HBox.setHgrow(centerPane, Priority.ALWAYS);
    for (final SignatureFlow flow : this.flows) {
      String name = flow.name().toLowerCase();
      Button button = new Button(FLOW_TITLES.get(flow));
      // The icon file name comes from the lower-cased enum name, so TX_QSEALC looks up
      // flow_tx_qsealc.png.
      button.setGraphic(new ImageView(ImageResources.icon32("flow_" + name + ".png")));
      button.setContentDisplay(ContentDisplay.LEFT);
      button.prefWidthProperty().bind(centerPane.widthProperty());
      button.getStyleClass().add("flow-button");
      button.setAlignment(Pos.CENTER_LEFT);
      // The flow is stored before the stage closes, so the choice is already set once the window
      // is gone.
      button.setOnAction((event) -> {
        selectedFlow = flow;
        stage.close();
      });
      centerPane.getChildren().add(button);
    }

    HBox buttonPane = new HBox(10);
    buttonPane.setAlignment(Pos.CENTER_RIGHT);
    buttonPane.setPadding(new Insets(10));
    buttonPane.getStyleClass().add("button-pane");

    cancelButton = new Button(LocalizedStrings.getString("cancel"));
    // Because it is both the cancel and the default button, Escape and Enter each close the window
    // with no flow chosen.
    cancelButton.setCancelButton(true);
    cancelButton.setDefaultButton(true);
    cancelButton.setOnAction((evt) -> stage.close());
    cancelButton.setMinWidth(120);
    buttonPane.getChildren().add(cancelButton);

    VBox messageBox = new VBox();
    messageBox.getStyleClass().add("message-box");
    messageBox.getChildren().addAll(topPane, buttonPane);
    messageBox.getStyleClass().add("SA_THEME");
    VBox.setVgrow(topPane, Priority.ALWAYS);
    // One row per flow plus one for the button bar, with at least three rows: two flows give 3 ×
    // 60 = 180 pixels, four flows give 5 × 60 = 300.
    int height = Math.max(3, this.flows.size() + 1) * ROW_HEIGHT;
    Scene scene = new Scene(messageBox, WIDTH, height);
    scene.getStylesheets().add(StyleNames.getStylesheetUrl());
    stage.setScene(scene);
  }

  /**
   * Get the selected flow.
   *
   * @return selected flow, or null if cancelled
   */
  public SignatureFlow getValue() {
    logger.debug("getValue: " + this.selectedFlow);
    return this.selectedFlow;
  }

  /**
   * Close the dialog.
   */
  @Override
  public void dismiss() {
    this.stage.close();
  }

  /**
   * Show the dialog and return the selected flow.
   *
   * @param owner owner window
   * @return selected flow
   */
  public static SignatureFlow show(Stage owner) {
    // With no titled flows TX is returned, and with exactly one that flow is returned without
    // showing anything.
    List<SignatureFlow> flows = new ArrayList<>(FLOW_TITLES.keySet());
    if (flows.isEmpty()) {
      return SignatureFlow.TX;
    }
    if (flows.size() == 1) {
      return flows.get(0);
    }
    // The cast relies on getResult returning getValue's SignatureFlow, or null on cancel.
    return (SignatureFlow) new SignatureFlowDialog(flows).showAndGetResult(owner);
  }

  @Override
  public Object getResult() {
    return getValue();
  }
}
