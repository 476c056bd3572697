/*
 * Handler for the locked-PIN advice link in the error dialog. It dismisses that dialog, then opens
 * PIN administration over the stage supplied when the link was built.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

import lv.synerix.signanywhere.security.PinAdminDialog;

class PinLockedLinkHandler implements EventHandler<ActionEvent> {

  final ErrorReportDialog dialog;
  final Stage stage;

  PinLockedLinkHandler(ErrorReportDialog dialog, Stage stage) {
    this.dialog = dialog;
    this.stage = stage;
  }

  public void openPinAdmin(ActionEvent event) {
    dialog.dismissLater();
    PinAdminDialog.show(stage);
  }

  @Override
  public void handle(ActionEvent event) {
    openPinAdmin(event);
  }
};
