/*
 * Handles clicks on a LogoBox by opening, through SystemUtils.openLink, a web page whose path is
 * the detected locale's language code; the event itself is ignored.
 */
package lv.synerix.signanywhere;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

import lv.synerix.signanywhere.util.SystemUtils;

class LogoClickHandler implements EventHandler<MouseEvent> {
	final LogoBox owner;
	LogoClickHandler(LogoBox owner) {
		this.owner=owner;
	}
	@Override
	public void handle(MouseEvent event) {
		openWebsite(event);
	}
	public void openWebsite(final MouseEvent actionEvent) {
		String language = LocalizedStrings.detectLocale().getLanguage();
		String url = "https://www.eparaksts.lv/" + language + "/";
		SystemUtils.openLink(url);
	}
}
