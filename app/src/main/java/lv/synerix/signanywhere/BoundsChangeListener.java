/*
 * Forwards changes in observed bounds to a DocumentView and asks it to refit its inspector
 * whenever the new width is smaller than the old one.
 */
package lv.synerix.signanywhere;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;

class BoundsChangeListener implements ChangeListener<Bounds> {

    final DocumentView owner;

    BoundsChangeListener(DocumentView owner) {
        this.owner = owner;
    }

    public void onBoundsChanged(ObservableValue<? extends Bounds> ov, Bounds oldValue,
        Bounds newValue) {

        // Only shrinking triggers a refit. Growing leaves the inspector width alone.
        if (newValue.getWidth() < oldValue.getWidth()) {
            owner.fitInspectorWidth();
        }
    }

    @Override
    public void changed(ObservableValue<? extends Bounds> ov, Bounds t, Bounds t1) {
        // JavaFX calls changed on each bounds update, and the old and new values are passed on in
        // that order.
        onBoundsChanged(ov, (Bounds) t, (Bounds) t1);
    }
}
