package lv.synerix.signanywhere;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lv.synerix.signanywhere.dialog.FilteredTextArea;
import lv.synerix.signanywhere.dialog.FilteredTextField;
import lv.synerix.signanywhere.dialog.ReadOnlyTextField;

/**
 * Property sheet provides a means for editing set of properties. 
 * For instance on properties panels or dialogs.
 * Layout has two columns: a label column and a growing value column;
 * full rows span both columns.
 */
public class FormGrid extends GridPane {
	
	/**
	 * Index of the next free row; every add method advances it.
	 */
	private int row = 0;
	private boolean inlineLabels = true;
	
	public FormGrid() {
		setHgap(4);
		setVgap(4);
		setPadding(new Insets(4, 4, 4, 4));
		getStyleClass().add("properties-grid");
		ColumnConstraints c1 = new ColumnConstraints();		
		ColumnConstraints c2 = new ColumnConstraints();
		// Only the value column grows; the label column keeps its preferred width.
		c2.setHgrow(Priority.ALWAYS);
		getColumnConstraints().addAll(c1, c2);
	}
	
	/**
	 * @param inlineLabels whether labels are inline or on a separate row
	 */
	public void setInlineLabels(boolean inlineLabels) {
		// Applies only to rows added after the call.
		this.inlineLabels = inlineLabels;
	}
	
	/**
	 * Automatically adjust layout for inline or non-inline labels
	 * @param text label text to add column
	 * @param node node that goes next column or next row
	 */
	public Label addLabeledRow(String text, Node node) {
		return addRowWithLayout(text, node, inlineLabels);
	}

	/**
	 * @param text label text to add column
	 * @param node node that goes next column or next row
	 * @param inline whether label is inline or on a separate row
	 */
	public Label addRowWithLayout(String text, Node node, boolean inline) {
		// adjust text
		String modified = null;
		// Non-null text gets a colon appended, for example "Name" becomes "Name:"; null gives an
		// empty label.
		if (text != null) {
			String delimiter = ":";
			modified = text + delimiter;
		}
		Label label = new Label(modified);

		label.setMinWidth(Label.USE_PREF_SIZE);

		GridPane.setHgrow(node, Priority.ALWAYS);

		// Inline takes one row with a right-aligned label; otherwise label and node take two
		// full-width rows.
		if (inline == true) {
			GridPane.setHalignment(label, HPos.RIGHT);
			add(label, 0, row);
			add(node, 1, row);
			row++;

		} else {
			add(label, 0, row, 2, 1);  // 2 column span
			row++;
			add(node, 0, row, 2, 1);  // 2 column span
			row++;
		}
		return label;
	}
	
	/**
	 * Add node on full property grid row
	 * @param node
	 */
	public void addFullRow(Node node) {
		GridPane.setHgrow(node, Priority.ALWAYS);
		add(node, 0, row, 2, 1); // 2 column span
		row++;
	}
	
	/**
	 * Add cell on left or right column and move to the next row.
	 * @param node 
	 * @param column 0 or 1
	 */
	public void addCell(Node node, int column) {
		GridPane.setHgrow(node, Priority.ALWAYS);
		// Advances the row even for one cell, so the other column of that row stays empty.
		add(node, column, row, 1, 1);
		row++;
	}
	
	/**
	 * Add read only text field
	 * @param text label text
	 * @return text field
	 */
	public ReadOnlyTextField addInput(String text) {
		ReadOnlyTextField field = new ReadOnlyTextField();
		addLabeledRow(text, field);
		return field;
	}
	
	/**
	 * Add text field with filter
	 * @param text label text
	 * @return text field
	 */
	public TextField addTextField(String text) {
		FilteredTextField field = new FilteredTextField();
		addLabeledRow(text, field);
		return field;
	}
	
	/**
	 * Add password field
	 * @param text label text
	 * @return password field
	 */
	public PasswordField addPasswordField(String text) {
		PasswordField field = new PasswordField();
		addLabeledRow(text, field);
		return field;
	}
	
	/**
	 * Add text area
	 * @param text label text
	 * @param editable whether text area is editable
	 * @return text area
	 */
	public TextArea addTextArea(String text, boolean editable) {
		FilteredTextArea field = new FilteredTextArea();
		field.setEditable(editable);
		field.setFocusTraversable(editable);
		field.setPrefRowCount(4);
		GridPane.setValignment(addLabeledRow(text, field), VPos.TOP);
		return field;
	}
	
	/**
	 * Add check box
	 * @param text label text
	 * @return check box
	 */
	public CheckBox addCheckBox(String text) {
		CheckBox check = new CheckBox();
		addLabeledRow(text, check);
		return check;
	}
	
	/**
	 * Add empty VBox
	 * @param text label text
	 * @return VBox
	 */
	public VBox addBox(String text) {
		VBox box = new VBox(5);
		GridPane.setValignment(addLabeledRow(text, box), VPos.TOP);
		return box;
	}
	
	public void addSeparator() {
		addSectionHeader(null, true);
	}
	
	public void addSectionHeader(String text, boolean withMargin) {
		Separator line = new Separator();
		if(text != null) {
			Label header = new Label(text);
			header.setMinWidth(Label.USE_PREF_SIZE);
			// withMargin applies only when there is header text; a plain separator always gets the
			// 15 px top margin.
			if(withMargin) {
				GridPane.setMargin(header, new Insets(15, 0, 0, 0));
			}
			add(header, 0, row, 2, 1);  // 2 column span
			row++;
		}else {
			GridPane.setMargin(line, new Insets(15, 0, 0, 0));
		}
		add(line, 0, row, 2, 1);  // 2 column span
		row++;
	}
	
	public int nextRow() {
		// Pre-increment skips one row, leaving it empty, and returns the new index.
		return ++row;
	}
	
	public void clearRows() {
		// Column constraints are kept, so the grid keeps its two-column layout after clearing.
		getChildren().clear();
		row = 0;
	}
	
}
