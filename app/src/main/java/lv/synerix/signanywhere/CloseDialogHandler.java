/*
 * Closes the error report dialog's stage when its Close button fires. ErrorReportDialog.dismiss
 * reaches this same path by firing that button.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class CloseDialogHandler implements EventHandler<ActionEvent> {

  final ErrorReportDialog dialog;

  CloseDialogHandler(ErrorReportDialog dialog) {
    this.dialog = dialog;
  }

  public void onCloseClicked(ActionEvent event) {
    dialog.stage.close();
  }

  @Override
  public void handle(ActionEvent event) {
    onCloseClicked(event);
  }
};
