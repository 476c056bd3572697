/*
 * Clickable logo panel: a 32-pixel logo image above a two-part text label whose first letter has
 * its own colour. Clicking it goes through LogoClickHandler to open a web page.
 */
package lv.synerix.signanywhere;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;

import lv.synerix.signanywhere.resource.ImageResources;

public class LogoBox extends VBox {
	public LogoBox() {
		HBox brand = new HBox();
		Text t1 = new Text("e");
		t1.setFill(Paint.valueOf("#E45928"));
		Text t2 = new Text("Paraksts");
		brand.getChildren().addAll(t1, t2);
		brand.setPadding(new Insets(4, 0, 0, 0));
		this.setAlignment(Pos.CENTER);
		this.setPadding(new Insets(5, 10, 3, 10));
		this.getChildren().add(new ImageView(ImageResources.icon32("logo.png")));
		this.getChildren().add(brand);
		this.getStyleClass().add("logo-box");
		// The handler keeps this box as its owner.
		setOnMouseClicked(new LogoClickHandler(this));
	}
}
