/*
 * Text field that, while SystemUtils.isWindows is true, routes every replacement text through
 * MacronMapper.toMacron before inserting it.
 */
package lv.synerix.signanywhere.dialog;

import javafx.scene.control.TextField;

import lv.synerix.signanywhere.util.SystemUtils;

public class FilteredTextField extends TextField
{

	@Override
	public void replaceText(int start, int end, String text)
	{
		if (SystemUtils.isWindows) {
			text = MacronMapper.toMacron(text);
		}

		super.replaceText(start, end, text);
	}

}
