/*
 * Action handler for the technical-details button, which exists only when the report has technical
 * details. It expands the dialog through showTechnicalDetails.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ShowDetailsHandler implements EventHandler<ActionEvent> {

  final ErrorReportDialog dialog;

  ShowDetailsHandler(ErrorReportDialog dialog) {
    this.dialog = dialog;
  }

  public void onDetailsClicked(ActionEvent event) {
    dialog.showTechnicalDetails();
  }

  @Override
  public void handle(ActionEvent event) {
    onDetailsClicked(event);
  }
};
