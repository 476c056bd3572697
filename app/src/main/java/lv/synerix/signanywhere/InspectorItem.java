/*
 * Holds one inspector list entry: a key identifying the file, the label shown, and an icon node. A
 * warning text makes buildGraphic wrap the icon in a box led by a warning icon that carries the
 * text as its tooltip; otherwise the icon is returned unchanged.
 */
package lv.synerix.signanywhere;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import lv.synerix.signanywhere.resource.ImageResources;

public class InspectorItem {
	private static final Image WARNING_ICON = ImageResources.icon16("sign_warning.png");
	protected final String key;
	protected final String label;
	private Node graphic;
	private String warningText = null;

	public InspectorItem(String key, String label, Node graphic) {
		this.key = key;
		this.label = label;
		this.graphic = graphic;
	}

	public void setWarningText(String text) {
		this.warningText = text;
	}

	public Node buildGraphic() {
		if (warningText != null) {
			HBox graphicBox = new HBox(4);
			ImageView warningImageView = new ImageView(WARNING_ICON);
			Tooltip.install(warningImageView, new Tooltip(warningText));
			graphicBox.getChildren().add(warningImageView);
			graphicBox.getChildren().add(graphic);
			return graphicBox;
		} else {
			return graphic;
		}
	}

	/**
	 * Returns the key, not the label; the cell shows the label itself.
	 */
	@Override
	public String toString() {
		return key;
	}
}
