package lv.synerix.signanywhere.pdf;

import lv.synerix.signanywhere.ThemedPane;

class PositionDialog extends ThemedPane {

    final SignaturePositionPanel panel;
    
    PositionDialog(SignaturePositionPanel panel, boolean initialize) {
        super(initialize);
        this.panel = panel;
    }
    
    /**
     * Every validity check releases the previewed file and always accepts.
     */
    @Override
    public boolean isValid() {
        panel.releaseFile();
        return true;
    }
    
}
