package lv.synerix.signanywhere.dialog;

import javafx.beans.binding.ObjectBinding;
import javafx.scene.Node;

/**
 * Menu item graphic: a copy of the action's graphic, so the same action can dress several controls.
 */
class MenuItemGraphicBinding extends ObjectBinding<Node>
{

	final Action action;


	MenuItemGraphicBinding(Action action)
	{
		this.action = action;
		bind(action.graphicProperty());
	}


	@Override
	protected Node computeValue()
	{
		return ActionControls.copyNode(action.getGraphic());
	}

}
