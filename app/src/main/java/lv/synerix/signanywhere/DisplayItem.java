/*
 * One row of the certificate field table. name feeds the name column and description feeds the
 * description column. getDisplayText picks the text for the detail area and prefers label when it
 * is set.
 */
package lv.synerix.signanywhere;

/**
 * Saraksta elements, 1 rinda tabulā.
 *
 */
class DisplayItem {
	
	final CertificateViewer owner;
	
	String name;
	
	String description;
	
	String label;
	
	/**
	 * Rows built without a label show their description in the detail area.
	 */
	DisplayItem(final CertificateViewer owner, String name, String description) {
		this(owner, name, description, null);
	}
	
	DisplayItem(final CertificateViewer owner, String name, String description, String label) {
		this.owner = owner;
		this.name = name;
		this.description = description;
		this.label = label;
	}

  public String getDisplayText() {		
    return label == null ? description : label;
  }

}
