/*
 * Tooltip that sets itself as its owner node's click handler, replacing any earlier one, so each
 * click shows it 10 px right of and below the pointer, or hides it if it is showing; auto-hide
 * also dismisses it.
 */
package lv.synerix.signanywhere.dialog;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

public class ClickTooltip extends Tooltip implements EventHandler<MouseEvent> {
	
	private Node owner;
	
	
	public ClickTooltip(String message, Node owner) {
		super(message);
		this.owner = owner;
		
		owner.setOnMouseClicked(this);
		setAutoHide(true);
	}
	
	public void toggleAtMouse(MouseEvent me) {
		if(isShowing()) { 
			hide();
		} else {
			show(owner, me.getScreenX() + 10, me.getScreenY() + 10);
		}
	}

	@Override
	public void handle(MouseEvent e) {
		toggleAtMouse(e);
		
	}
}
