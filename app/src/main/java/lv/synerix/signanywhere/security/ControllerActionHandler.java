/*
 * Closes the TokenDialog it was built with whenever it receives an action event; the event itself
 * is ignored.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ControllerActionHandler implements EventHandler<ActionEvent> {

    final TokenDialog dialog;

    ControllerActionHandler(TokenDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(ActionEvent event) {
        dialog.close();
    }
}
