/*
 * Click handler for the refresh button. It calls loadTokens directly, because button events
 * already arrive on the JavaFX thread, without the runLater step used at first opening.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class RefreshButtonHandler
        implements EventHandler<ActionEvent> {

    final PinAdminDialog dialog;

    RefreshButtonHandler(PinAdminDialog owner) {
        super();
        dialog = owner;
    }

    public void onRefresh(ActionEvent event) {
        dialog.loadTokens();
    }

    @Override
    public void handle(ActionEvent event) {
        onRefresh(event);
    }
}
