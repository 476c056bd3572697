/*
 * Routes the previous-page button's action to the panel, which requests the page one before the
 * loader's current page. PreviewControls.setPage disables the button at page 0.
 */
package lv.synerix.signanywhere.preview;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class PreviousPageHandler implements EventHandler<ActionEvent> {

    final PreviewPanel panel;
    final PreviewControls controls;
    
    PreviousPageHandler(PreviewControls controls, PreviewPanel panel) {
        this.controls = controls;
        this.panel = panel;
    }
    
    public void onPrevious(ActionEvent event) {
        panel.previousPage();
    }

    @Override
    public void handle(ActionEvent event) {
        onPrevious(event);
    }

}
