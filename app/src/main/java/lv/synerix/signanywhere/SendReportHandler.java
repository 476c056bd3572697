/*
 * Action handler for the error dialog's Send button. It only delegates to showSendDialog, which
 * asks for confirmation before any sending starts.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SendReportHandler implements EventHandler<ActionEvent> {

  final ErrorReportDialog dialog;

  SendReportHandler(ErrorReportDialog dialog) {
    this.dialog = dialog;
  }

  public void onSendClicked(ActionEvent event) {
    dialog.showSendDialog();
  }

  @Override
  public void handle(ActionEvent event) {
    onSendClicked(event);
  }
};
