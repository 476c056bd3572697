/*
 * Turns Enter in the page field into a page request, converting the typed 1-based number to a
 * zero-based index.
 */
package lv.synerix.signanywhere.preview;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class PageFieldHandler implements EventHandler<ActionEvent> {

    final PreviewPanel panel;
    final PreviewControls controls;
    
    PageFieldHandler(PreviewControls controls, PreviewPanel panel) {
        this.controls = controls;
        this.panel = panel;
    }
    
    public void onPageEntered(ActionEvent event) {
        try {
            // Typing 3 requests index 2. Text that fails to parse, such as an empty field, is
            // logged, and the shown page stays unchanged.
            panel.goToPage(Integer.parseInt(controls.pageField.getText())-1);
        } catch (Exception e) {
            PreviewControls.log.error(e.getMessage(), e);
        }
    }

    @Override
    public void handle(ActionEvent event) {
        onPageEntered(event);
    }

}
