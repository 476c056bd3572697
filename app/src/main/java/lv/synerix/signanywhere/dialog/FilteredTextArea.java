/*
 * Text area that, while SystemUtils.isWindows is true, routes every replacement text through
 * MacronMapper.toMacron before inserting it.
 */
package lv.synerix.signanywhere.dialog;

import javafx.scene.control.TextArea;

import lv.synerix.signanywhere.util.SystemUtils;

public class FilteredTextArea extends TextArea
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
