package lv.synerix.signanywhere.preview;

import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

/**
 * Lets only digits into the page field; any other typed character is consumed.
 */
class PageFieldKeyFilter implements EventHandler<KeyEvent> {

    final PreviewControls controls;

    PageFieldKeyFilter(PreviewControls controls) {
        this.controls = controls;
    }

    @Override
    public void handle(KeyEvent event) {
        String text = event.getCharacter();
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                event.consume();
                return;
            }
        }
    }

}
