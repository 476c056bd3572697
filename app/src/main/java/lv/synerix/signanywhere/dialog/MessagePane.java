/*
 * Scrollable vertical list of message content. The constructor wraps a padded VBox in a
 * width-fitting ScrollPane. The add-methods then append nodes in call order, and clear removes
 * them all so the pane can be reused.
 */
package lv.synerix.signanywhere.dialog;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Scroll pane without horizontal scroll bar that shows headings, wrapped paragraphs, links and other nodes in a
 * vertical list.
 */


public class MessagePane extends ScrollPane
{

	private VBox content;


	public MessagePane()
	{
		this("message-area", 10);
	}


	public MessagePane(String styleClass, int padding)
	{
		super();
		// Fitting the content to the viewport width, with the horizontal bar turned off, makes
		// wrapped labels break at the pane's width instead of scrolling sideways.
		this.setFitToWidth(true);
		// Using the preferred height as the minimum keeps layout from squeezing the pane or its
		// VBox below what the content needs.
		this.setMinHeight(Region.USE_PREF_SIZE);
		this.setHbarPolicy(ScrollBarPolicy.NEVER);
		this.getStyleClass().add(styleClass);

		content = new VBox();
		content.setPadding(new Insets(padding));
		content.setMinHeight(Region.USE_PREF_SIZE);
		this.setContent(content);
	}


	public void addHeading(String heading)
	{
		Label label = new Label(heading);
		label.getStyleClass().add("title");
		label.setWrapText(true);
		content.getChildren().add(label);
	}


	public void addParagraph(String text)
	{
		Label label = new Label(text);
		label.getStyleClass().add("paragraph");
		label.setWrapText(true);
		content.getChildren().add(label);
	}


	/**
	 * The link opens url when clicked. If url is null, UrlHyperlink falls back to opening the link
	 * text itself.
	 */
	public void addLink(String text, String url)
	{
		UrlHyperlink link = new UrlHyperlink(text);
		link.setUrl(url);
		content.getChildren().add(link);
	}


	/**
	 * The empty Region adds at least height pixels of vertical gap between the items around it.
	 */
	public void addSpacer(int height)
	{
		Region spacer = new Region();
		spacer.setMinHeight(height);
		content.getChildren().add(spacer);
	}


	public void addNode(Node node)
	{
		content.getChildren().add(node);
	}


	public void clear()
	{
		content.getChildren().clear();
	}

}
