package lv.synerix.signanywhere;

import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import lv.synerix.signable.SignableFileInfo;

/**
 * Properties panel shows information and controls related to one selected file.
 */
class FilePropertiesPanel extends VBox {

	protected FormGrid form;
	private TextField fileNameField;

	/**
	 * The read-only field created here is the only control that setFileInfo updates.
	 */
	public FilePropertiesPanel() {
		setId("SA_FileProperties");
		HeaderBox headerBox = new HeaderBox("title-label");
		headerBox.setTitle(LocalizedStrings.getString("FilePropertiesPanel.1"));
		form = new FormGrid();
		fileNameField = form.addInput(LocalizedStrings.getString("FilePropertiesPanel.2"));
		getChildren().addAll(headerBox, form);
	}

	/**
	 * Show the name of the given file
	 */
	public void setFileInfo(SignableFileInfo file) {
		// file must not be null, because its name is read directly.
		fileNameField.setText(file.getFileName());
	}

}
