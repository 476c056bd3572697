/*
 * Adds the PDF reason, location and an integer flags value to the shared signature details; the
 * package-private constructor keeps creation inside this package.
 */
package lv.synerix.signable;

public class PdfSignatureInfo extends SignatureInfo {
	
	private String reason;
	private String location;
	private int flags;

	PdfSignatureInfo() {
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
	
	public String getLocation() {
		return location;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

}
