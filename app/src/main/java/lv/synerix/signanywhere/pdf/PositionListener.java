/*
 * Callback contract through which the positioning panel reports either a chosen placement request
 * or a finished visual signature rectangle.
 */
package lv.synerix.signanywhere.pdf;

import lv.eparaksts.pdf.PdfVisualSignature;
import lv.synerix.signable.PlacementRequest;

public interface PositionListener {
    
    public void placementChosen(PlacementRequest placement);
    public void signatureChosen(PdfVisualSignature signature);

}
