/*
 * Hyperlink that is its own action handler: clicking it opens getUrl through SystemUtils.openUri.
 * Failures are logged rather than thrown.
 */
package lv.synerix.signanywhere.dialog;

import java.net.URI;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;

import lv.synerix.signanywhere.util.SystemUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UrlHyperlink extends Hyperlink implements EventHandler<ActionEvent>
{
	private static final Logger log = LogManager.getLogger(UrlHyperlink.class);

	private String url;


	public UrlHyperlink()
	{
		setOnAction(this);
	}


	public UrlHyperlink(String text)
	{
		super(text);
		setOnAction(this);
	}


	public String getUrl()
	{
		// With no explicit url, the link text is used as the URI, so a link whose text is the
		// address needs no setUrl call.
		return (url != null) ? url : getText();
	}


	public void setUrl(String url)
	{
		this.url = url;
	}


	public void open(ActionEvent ev)
	{
		try {
			// A malformed string makes new URI throw, and a null string throws too. Both cases,
			// like any failure to open, end in the catch below.
			SystemUtils.openUri(new URI(getUrl()));
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void handle(ActionEvent ev)
	{
		open(ev);
	}

}
