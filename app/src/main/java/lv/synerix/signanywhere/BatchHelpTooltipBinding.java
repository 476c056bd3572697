/*
 * Builds the help tooltip for batch mode: each time the binding is computed, createTooltip returns
 * a new Tooltip with the BatchPanel.7 text.
 */
package lv.synerix.signanywhere;

import javafx.beans.binding.ObjectBinding;
import javafx.scene.control.Tooltip;

/**
 * Binding tooltip.
 */
class BatchHelpTooltipBinding extends ObjectBinding<Tooltip> {
	
	private BatchHelpTooltipBinding() {
	}
	
	protected Tooltip createTooltip() {
		return new Tooltip(LocalizedStrings.getString("BatchPanel.7"));
	}
	
	@Override
	protected Tooltip computeValue() {
		return createTooltip();
	}
}
