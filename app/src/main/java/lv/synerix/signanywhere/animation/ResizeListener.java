/*
 * Keeps an AnimatedPane's spacer and clip matched to its panel's current height whenever the
 * pane's width changes.
 */
package lv.synerix.signanywhere.animation;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;

class ResizeListener implements InvalidationListener {

	final AnimatedPane owner;

	ResizeListener(AnimatedPane owner) {
		this.owner = owner;
	}

	@Override
	public void invalidated(Observable observable) {
		// A collapsed pane already has spacer and clip at 0, so only the expanded state is
		// resized.
		if (owner.expanded) {
			owner.spacer.setHeight(owner.panel.getHeight() + owner.peekHeight);
			owner.outerClip.setHeight(owner.panel.getHeight());
		}
	}
}
