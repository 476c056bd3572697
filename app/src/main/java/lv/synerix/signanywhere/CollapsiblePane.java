/*
 * A side panel that switches between a 16-pixel strip and a wider panel showing whatever node
 * setContent supplies. A full-size toggle label sits beneath the content in the stack. Clicks on
 * the label go through PanelToggleHandler to toggle, which chooses expand or collapse from the
 * expanded flag. Both methods change the width limits, the icon and the content visibility
 * together under the pane's lock, so the flag matches what is shown.
 */
package lv.synerix.signanywhere;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

import lv.synerix.signanywhere.resource.ImageResources;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CollapsiblePane extends StackPane {

  private static final Logger LOG = LogManager.getLogger(CollapsiblePane.class);
  private static final double COLLAPSED_WIDTH = 16.0;
  private static final double EXPANDED_WIDTH = 220.0;

  public static final double MIN_PANEL_WIDTH = 190.0;

  private DocumentView parent;
  private Label toggleLabel;
  private BorderPane contentPane;
  private ImageView collapsedIcon;
  private ImageView expandedIcon;
  private boolean expanded = false;

  public CollapsiblePane(DocumentView parent) {
    super();
    this.parent = parent;
    setId("SA_DocTools");
    collapsedIcon = new ImageView(ImageResources.icon16("design_left.png"));
    expandedIcon = new ImageView(ImageResources.icon16("design_right.png"));

    //Initialize collapsible panel
    toggleLabel = new Label();
    toggleLabel.getStyleClass().add("toggle");
    toggleLabel.setMaxWidth(Double.POSITIVE_INFINITY);
    toggleLabel.setMaxHeight(Double.POSITIVE_INFINITY);
    toggleLabel.setAlignment(Pos.TOP_LEFT);

    toggleLabel.addEventHandler(MouseEvent.MOUSE_CLICKED, new PanelToggleHandler(this));

    contentPane = new BorderPane();
    contentPane.setStyle("-fx-background-color: -fx-background;");
    // The 16-pixel top margin leaves a strip of the label uncovered above the content, so the icon
    // stays visible and clickable while expanded.
    setMargin(contentPane, new Insets(16.0, 0.0, 0.0, 0.0));

    getChildren().addAll(toggleLabel, contentPane);
    // Starts the pane expanded; force skips the already-expanded check.
    expand(true);
  }

  public void setContent(Node node) {
    contentPane.setCenter(node);
  }

  public void toggle() {
    if (expanded) {
      collapse(false);
    } else {
      expand(false);
    }
  }

  public void expand(boolean force) {
    synchronized (this) {
      if (!force) {
        if (expanded) {
          return;
        }
      }
      setMinWidth(EXPANDED_WIDTH);
      // -1 is Region.USE_COMPUTED_SIZE, so this lifts the 16-pixel cap that collapse sets, while
      // the minimum stays at 220.
      setMaxWidth(-1.0);

      toggleLabel.setGraphic(expandedIcon);
      contentPane.setVisible(true);

      expanded = true;
    }
  }

  public void collapse(boolean force) {
    synchronized (this) {
      if (!force) {
        if (!expanded) {
          return;
        }
      }
      setMinWidth(COLLAPSED_WIDTH);
      // With min and max equal, the width is pinned to 16 pixels whatever the content.
      setMaxWidth(COLLAPSED_WIDTH);

      toggleLabel.setGraphic(collapsedIcon);
      contentPane.setVisible(false);
      expanded = false;
    }
  }
}
