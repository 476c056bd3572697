/*
 * Static factories that tie an Action to JavaFX controls, so that several controls can share one
 * Action's state. The create-methods build a new control and the configure-methods rewire an
 * existing one. Both funnel into bindButton or bindMenuItem, which bind the control's text,
 * disabled state and graphic to the Action's properties. They also link the selected state both
 * ways for toggle-style controls and install the Action as the control's action handler. Because
 * these are one-way binds, the bound control properties can no longer be set directly; changes
 * must go through the Action.
 */
package lv.synerix.signanywhere.dialog;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;

/**
 * Factory methods for installing {@link Action} instances on various UI controls used internally or externally by the a
 * client application.
 * 
 * @see Action
 */
public class ActionControls
{

	private ActionControls()
	{
	}


	public static Button createButton(Action action, boolean bindText)
	{
		return bindButton(new Button(), action, bindText);
	}


	public static ButtonBase configureButton(Action action, ButtonBase button)
	{
		return bindButton(button, action, true);
	}


	public static MenuButton createMenuButton(Action action, boolean bindText)
	{
		return bindButton(new MenuButton(), action, bindText);
	}


	public static MenuButton createMenuButton(Action action)
	{
		return createMenuButton(action, true);
	}


	public static Hyperlink createHyperlink(Action action)
	{
		return bindButton(new Hyperlink(), action, true);
	}


	public static ToggleButton createToggleButton(Action action, boolean bindText)
	{
		return bindButton(new ToggleButton(), action, bindText);
	}


	public static ToggleButton createToggleButton(Action action)
	{
		return createToggleButton(action, true);
	}


	public static CheckBox createCheckBox(Action action)
	{
		return bindButton(new CheckBox(), action, true);
	}


	public static RadioButton createRadioButton(Action action)
	{
		return bindButton(new RadioButton(), action, true);
	}


	public static MenuItem createMenuItem(Action action)
	{
		return bindMenuItem(new MenuItem(), action);
	}


	public static MenuItem configureMenuItem(Action action, MenuItem item)
	{
		return bindMenuItem(item, action);
	}


	public static RadioMenuItem createRadioMenuItem(Action action)
	{
		return bindMenuItem(new RadioMenuItem(action.textProperty().get()), action);
	}


	/**
	 * Only an ImageView is copied, as a new view over the same Image. Any other node, and null,
	 * yields null, because instanceof is false for null.
	 */
	static Node copyNode(Node node)
	{
		/*
		 * The same node cannot be used in multiple scene graphs.
		 */
		if (node instanceof ImageView) {
			return new ImageView(((ImageView) node).getImage());
		}
		return null;
	}


	private static <T extends ButtonBase> T bindButton(T button, Action action, boolean bindText)
	{
		// Fails before any binding is made, so a null Action never leaves a half-wired control
		// behind.
		if (action == null) {
			throw new NullPointerException("Action can not be null");
		}
		if (bindText) {
			button.textProperty().bind(action.textProperty());
		}
		button.disableProperty().bind(action.disabledProperty());
		button.graphicProperty().bind(new GraphicBinding(action));
		// Only buttons get a tooltip; menu items bound below get none. Each call creates its own
		// TooltipBinding and therefore its own Tooltip.
		button.tooltipProperty().bind(new TooltipBinding(action));
		// RadioButton extends ToggleButton, so it is covered here as well. The two-way bind means
		// toggling any bound control updates the Action and every other control bound to it.
		if (button instanceof ToggleButton) {
			((ToggleButton) button).selectedProperty().bindBidirectional(action.selectedProperty());
		}
		// Action implements EventHandler, so a click goes through Action.fire. That call does
		// nothing while the Action is disabled or has no handler.
		button.setOnAction(action);
		return button;
	}


	private static <T extends MenuItem> T bindMenuItem(T menuItem, Action action)
	{
		if (action == null) {
			throw new NullPointerException("Action can not be null");
		}
		menuItem.textProperty().bind(action.textProperty());
		menuItem.disableProperty().bind(action.disabledProperty());
		menuItem.graphicProperty().bind(new MenuItemGraphicBinding(action));
		// RadioMenuItem and CheckMenuItem both extend MenuItem directly, so at most one branch
		// applies. A plain MenuItem gets no selected binding.
		if (menuItem instanceof RadioMenuItem) {
			((RadioMenuItem) menuItem).selectedProperty().bindBidirectional(action.selectedProperty());
		}
		else if (menuItem instanceof CheckMenuItem) {
			((CheckMenuItem) menuItem).selectedProperty().bindBidirectional(action.selectedProperty());
		}
		menuItem.setOnAction(action);

		return menuItem;
	}

}
