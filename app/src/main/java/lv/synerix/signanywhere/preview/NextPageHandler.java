/*
 * Routes the next-page button's action to the panel, which requests the page one past the loader's
 * current page. PreviewControls.setPage disables the button on the last page.
 */
package lv.synerix.signanywhere.preview;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class NextPageHandler implements EventHandler<ActionEvent> {

    final PreviewPanel panel;
    final PreviewControls controls;
    
    NextPageHandler(PreviewControls controls, PreviewPanel panel) {
        this.controls = controls;
        this.panel = panel;
    }
    
    public void onNext(ActionEvent event) {
        panel.nextPage();
    }

    @Override
    public void handle(ActionEvent event) {
        onNext(event);
    }

}
