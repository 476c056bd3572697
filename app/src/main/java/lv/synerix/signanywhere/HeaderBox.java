/*
 * Builds a fixed-height header strip with a title label on the left, a growing spacer, and then
 * any buttons added later. Because buttons are appended after the spacer, they line up at the
 * right edge in call order. Each button gets a 24 by 24 minimum size to match the strip height.
 */
package lv.synerix.signanywhere;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import lv.synerix.signanywhere.resource.ImageResources;

/**
 * Window content panel header with a title and buttons
 */
class HeaderBox extends HBox {

	private Label titleLabel;
	
	/**
	 * titleStyle is a CSS style class for the title label only; the box itself always carries
	 * header-box.
	 */
	public HeaderBox(String titleStyle) {
		getStyleClass().add("header-box");
		this.setMinHeight(24);
		this.setMaxHeight(24);
		// text
		titleLabel = new Label();
		titleLabel.setMinWidth(Region.USE_PREF_SIZE);
		titleLabel.setContentDisplay(ContentDisplay.LEFT);
		titleLabel.getStyleClass().add(titleStyle);
		getChildren().add(titleLabel);
		// spacer pushes buttons to the right
		Region spring = new Region();
		HBox.setHgrow(spring, Priority.ALWAYS);
		getChildren().add(spring);		
	}
	
	public void setTitle(String title) {
		titleLabel.setText(title);
	}
	
	public void setTitleGraphic(Node graphic) {
		titleLabel.setGraphic(graphic);
	}
	
	public Button createButton(Node graphic) {
		Button button = new Button();
		button.setGraphic(graphic);
		// Goes through the same sizing and append path as a button built by the caller, so each
		// new button lands to the right of earlier ones.
		return addButton(button);
	}

	public Button addButton(Button button) {
		button.setMinHeight(24);
		button.setMinWidth(24);
		getChildren().add(button);
		return button;
	}
	
	public MenuButton createMenuButton(Node graphic) {
		MenuButton button = new MenuButton();
		button.setGraphic(graphic);
		button.setMinHeight(24);
		button.setMinWidth(24);
		button.setPrefWidth(0); // keep small if text is empty
		getChildren().add(button);
		return button;
	}
	
	public Button createInfoButton() {
		return createButton(new ImageView(ImageResources.icon16("design_info.png")));
	}

}
