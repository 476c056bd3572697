/*
 * Themed wrapper holding the signature positioning panel; its validity check releases the panel's
 * preview, stopping media and clearing the viewport, and always returns true.
 */
package lv.synerix.signanywhere.pdf;

import lv.synerix.signanywhere.ThemedPane;

class PositionPane extends ThemedPane {

    final SignaturePositionPanel panel;
    
    PositionPane(SignaturePositionPanel panel, boolean initialize) {
        super(initialize);
        this.panel = panel;
    }
    
    @Override
    public boolean isValid() {
        panel.releaseFile();
        return true;
    }
    
}
