/*
 * Carries a placement outcome: the page data, the final signature box and a status, where -1 means
 * no problem found.
 */
package lv.synerix.signable;

import lv.eparaksts.pdf.PdfPageProperties;
import lv.eparaksts.pdf.PdfVisualSignature;

public class PlacementResult {

	public static final int STATUS_OUT_OF_PAGE = 1;
	public static final int STATUS_OVERLAP = 2;

	public int pageCount;

	public PdfPageProperties pageProperties;

	public PdfVisualSignature signature;

	protected int status = -1;

	public boolean hasStatus() {
		return status != -1;
	}

}
