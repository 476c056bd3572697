/*
 * Password field that accepts an edit only if the inserted text is empty, as in deletions, or
 * exactly one digit. A pasted "12" or any letter is ignored.
 */
package lv.synerix.signanywhere.dialog;

import javafx.scene.control.PasswordField;

public class NumericPasswordField extends PasswordField {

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
	
	private boolean isAllowedInput(String input) {
		if(!input.equals("") && !input.matches("[0-9]")) {
			return false;
		}
		
		return true;
	}
}
