/*
 * Reloads the owning TokenDialog's token list when refresh is clicked, starting a new
 * TokenListTask each time.
 */
package lv.synerix.signanywhere.security;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class RefreshClickHandler implements EventHandler<ActionEvent> {
	final TokenDialog dialog;
	
	RefreshClickHandler(TokenDialog dialog) {
		this.dialog = dialog;
	}
	
	public void onRefreshClicked(ActionEvent ev) {
		dialog.loadTokens();
	}

	@Override
	public void handle(ActionEvent ev) {
		onRefreshClicked(ev);
	}
}
