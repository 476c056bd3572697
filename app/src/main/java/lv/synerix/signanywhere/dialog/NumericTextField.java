/*
 * Text field that accepts only deletions and single-digit insertions, with int accessors over its
 * text.
 */
package lv.synerix.signanywhere.dialog;

import javafx.scene.control.TextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NumericTextField extends TextField {

    private static final Logger logger = LogManager.getLogger(NumericTextField.class);
    
	@Override
	public void replaceSelection(String replacement) {
		if(isAllowedInput(replacement)) {
			super.replaceSelection(replacement);
		}
	}
	
	@Override
	public void replaceText(int start, int end, String replacement) {
		if(isAllowedInput(replacement)) {
			super.replaceText(start, end, replacement);
		}
	}
	
	/**
	 * String.matches tests the whole string, so "7" passes but "77" or "-" does not.
	 */
	private boolean isAllowedInput(String input) {
		if(!input.equals("") && !input.matches("[0-9]")) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns 0 and logs when the text cannot be parsed, for example an empty field or
	 * "9999999999", which is beyond int range.
	 */
	public int getIntValue() {
		try {
			return Integer.valueOf(getText());
		} catch (Exception e) {
            logger.error(e.getMessage(), e);
			return 0;
		}
		
	}
	
	public void setIntValue(int value) {
		setText(String.valueOf(value));
	}
}
