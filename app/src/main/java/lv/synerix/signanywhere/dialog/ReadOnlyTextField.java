/*
 * Text field that cannot be edited and is skipped by focus traversal. It carries a read-only style
 * class and a 19-pixel minimum height.
 */
package lv.synerix.signanywhere.dialog;

import javafx.scene.control.TextField;

public class ReadOnlyTextField extends TextField
{

	public ReadOnlyTextField()
	{
		configure();
	}


	public ReadOnlyTextField(String text)
	{
		super(text);
		configure();
	}


	private void configure()
	{
		getStyleClass().add("read-only");

		setEditable(false);
		setFocusTraversable(false);
		setMinHeight(19);
	}

}
