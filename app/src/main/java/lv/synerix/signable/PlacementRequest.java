package lv.synerix.signable;

import java.io.File;

import lv.eparaksts.pdf.PdfVisualSignature;

public class PlacementRequest {

	public PdfVisualSignature signature;

	/**
	 * True to skip the overlap check against existing signatures.
	 */
	public boolean forcePosition = false;

	/**
	 * Signature image stamp to use.
	 */
	public File imageFile;

	@Override
	public String toString() {
		// Tolerates a null signature, printing "null" for both page and position.
		return "page: "
				+ ( signature != null ? String.valueOf( signature.getPageNumber() ) : null )
				+ ", position: " + signature
				+ ", forcePosition: " + forcePosition;
	}

}
