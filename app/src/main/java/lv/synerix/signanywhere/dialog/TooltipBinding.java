/*
 * Binding that supplies a control's tooltip. It returns one Tooltip whose text follows the
 * Action's long text, or null when that text is null or empty, so no tooltip is shown.
 */
package lv.synerix.signanywhere.dialog;

import javafx.beans.binding.ObjectBinding;
import javafx.scene.control.Tooltip;

class TooltipBinding extends ObjectBinding<Tooltip>
{

	private Tooltip tooltip = new Tooltip();
	final Action action;


	TooltipBinding(Action action)
	{
		this.action = action;
		// Watching longText invalidates the binding on every change, so the value switches between
		// the Tooltip and null as the text becomes empty or filled.
		bind(action.longTextProperty());
		tooltip.textProperty().bind(action.longTextProperty());
	}


	@Override
	protected Tooltip computeValue()
	{
		return computeTooltip();
	}


	protected Tooltip computeTooltip()
	{
		String longText = action.longTextProperty().get();
		if ((longText != null) && !longText.isEmpty()) {
			return tooltip;
		}
		else {
			return null;
		}
	}

}
