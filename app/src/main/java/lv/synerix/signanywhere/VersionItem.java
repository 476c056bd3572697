/*
 * Holds one parsed release-note entry; fillContent uses data as the link target for link items.
 */
package lv.synerix.signanywhere;

public class VersionItem {
	public String type;
	public String text;
	public String data;
}
