/*
 * Action handler that asks the system helper to open the signable document's file in a named
 * external reader application. Any failure is logged through SignatureValidationState's logger and
 * is not shown to the user.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import lv.synerix.signanywhere.util.SystemUtils;

class OpenInReaderHandler implements EventHandler<ActionEvent> {

  final SignatureValidationState validator;
  final DocumentHandler signable;

  OpenInReaderHandler(SignatureValidationState validator, DocumentHandler signable) {
    this.validator = validator;
    this.signable = signable;
  }

  public void openInReader(ActionEvent event) {
    try {
      SystemUtils.openFileWithApplication(signable.getFile(), "Adobe Reader");
    } catch (Exception e) {
      SignatureValidationState.LOG.error(e.getMessage(), e);
    }
  }

  @Override
  public void handle(ActionEvent event) {
    openInReader(event);
  }
};
