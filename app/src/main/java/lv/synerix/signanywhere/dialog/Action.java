package lv.synerix.signanywhere.dialog;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;

/**
 * The {@link Action} class is a platform-neutral representation of a user request/command/action. It holds text,
 * long text (tooltip), graphic, selected and disabled state, which can be bound to UI controls through the factory
 * methods of {@link ActionControls}, so that different controls invoking the same logical action share common
 * behavior.
 * 
 * @see ActionControls
 */

public class Action implements EventHandler<ActionEvent>
{

	/**
	 * May be null, in which case fire does nothing.
	 */
	private EventHandler<ActionEvent> handler;

	/*
	 * text
	 */

	private final StringProperty text = new SimpleStringProperty(this, "text");


	/**
	 * The handler is fixed at construction; there is no setter for it.
	 */
	public Action(String text, EventHandler<ActionEvent> handler)
	{
		setText(text);
		this.handler = handler;
	}

	/*
	 * selected - the observable selected state bound to any controls you place in the UI. If you have multiple controls
	 * bound to the same {@link Action}, setting selected in one place will affect all others (data source binding)
	 */
	private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected");


	public final BooleanProperty selectedProperty()
	{
		// The same property object is returned every time, so all controls bound to it stay in
		// step.
		return selected;
	}


	public final boolean isSelected()
	{
		return selectedProperty().get();
	}


	public final void setSelected(boolean value)
	{
		selectedProperty().set(value);
	}


	public final StringProperty textProperty()
	{
		return text;
	}


	public final String getText()
	{
		return text.get();
	}


	public final void setText(String text)
	{
		this.text.set(text);
	}

	/**
	 * Bound to the disable property of every control built by ActionControls. fire also checks it,
	 * so a disabled action never runs its handler, even when fired from code.
	 */
	private final BooleanProperty disabled = new SimpleBooleanProperty(this, "disabled");


	public final BooleanProperty disabledProperty()
	{
		return disabled;
	}


	public final boolean isDisabled()
	{
		return disabled.get();
	}


	public final void setDisabled(boolean value)
	{
		disabled.set(value);
	}

	/*
	 * longText - used in UI controls as tooltip
	 */

	private final StringProperty longText = new SimpleStringProperty(this, "longText");


	public final StringProperty longTextProperty()
	{
		return longText;
	}


	public final String getLongText()
	{
		return longText.get();
	}


	public final void setLongText(String longText)
	{
		this.longText.set(longText);
	}

	/*
	 * graphic
	 */

	private final ObjectProperty<Node> graphic = new SimpleObjectProperty<>(this, "graphic");


	public final ObjectProperty<Node> graphicProperty()
	{
		return graphic;
	}


	public final Node getGraphic()
	{
		return graphicProperty().get();
	}


	/**
	 * A Node can have only one parent, so one graphic node cannot appear in several controls at
	 * the same time.
	 */
	public final void setGraphic(Node value)
	{
		graphicProperty().set(value);
	}

	/*
	 * action
	 */

	/**
	 * Invokes this action unless it is disabled, passing the given event to the handler.
	 * 
	 * @param event The event that caused this action to trigger.
	 */
	public final void fire(ActionEvent event)
	{
		// A null handler or a disabled action makes the event be ignored silently.
		if (handler != null && !isDisabled()) {
			handler.handle(event);
		}
	}

	/**
	 * Lets the Action itself serve as a control's onAction handler, so clicks go through fire and
	 * its disabled check.
	 */
	@Override
	public void handle(ActionEvent ev)
	{
		fire(ev);
	}

}
