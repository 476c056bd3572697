/*
 * Mouse-click handler on the collapsible pane's toggle label; it flips the pane between expanded
 * and collapsed through toggle.
 */
package lv.synerix.signanywhere;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class PanelToggleHandler implements EventHandler<MouseEvent> {
  final CollapsiblePane panel;
  PanelToggleHandler(CollapsiblePane pane) {
    panel = pane;
  }

  public void onClick(MouseEvent event) {
    panel.toggle();
  }

  @Override
  public void handle(MouseEvent event) {
    onClick(event);
  }
};
