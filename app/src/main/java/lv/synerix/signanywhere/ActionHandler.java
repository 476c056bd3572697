/*
 * Closes the certificate viewer in response to a JavaFX action. handle passes each event to
 * onAction, which ignores the event and calls dismiss on the owning viewer.
 */
package lv.synerix.signanywhere;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Loga aizvēršanas notikumu apstrādātajs.
 *
 */
class ActionHandler implements EventHandler<ActionEvent> {
		
  final CertificateViewer owner;
	
	ActionHandler(final CertificateViewer owner) {
		this.owner = owner;
	}

  public void onAction(ActionEvent event) {
    this.owner.dismiss();
  }

  @Override
  public void handle(ActionEvent event) {
    onAction(event);
  }

}
