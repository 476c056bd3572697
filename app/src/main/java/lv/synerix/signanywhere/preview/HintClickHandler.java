/*
 * Clicking the hint clears the viewport and starts the panel's preview loader.
 */
package lv.synerix.signanywhere.preview;

import javafx.event.Event;
import javafx.event.EventHandler;

class HintClickHandler implements EventHandler<Event> {

    final PreviewPanel panel;
    
    HintClickHandler(PreviewPanel panel) {
        this.panel = panel;
    }
    
    @Override
    public void handle(Event event) {
        panel.viewport.clear();
        panel.loader.start();
    }
    
}
