/*
 * Option pane that lists signing profiles as check boxes and saves the checked ones. The
 * constructor builds one check box per profile from SigningProfileStore.createTestProfiles and
 * keeps each profile in its box's user data. applySelection collects the checked profiles in
 * display order and passes them to saveProfiles.
 */
package lv.synerix.signanywhere.security;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;

import lv.synerix.signanywhere.SelectionListener;
import lv.synerix.signanywhere.ui.OptionPane;
import lv.synerix.signanywhere.ui.PanelHost;

public class ProfileSelectionPane extends OptionPane {

	public static String TITLE = "Konti";

	private ArrayList<CheckBox> checkBoxes;
	private SelectionListener listener;

	public ProfileSelectionPane(PanelHost host, SelectionListener listener) {
		super(host);
		this.listener = listener;
		buildCheckBoxes();
		kind = PaneKind.DEFAULT;
	}

	private void buildCheckBoxes() {
		checkBoxes = new ArrayList<>();
		// Each call builds fresh profiles, so the five boxes always show ids 123 to 127, whatever
		// was saved before.
		for(SigningProfile profile : SigningProfileStore.createTestProfiles()) {
			CheckBox cb = new CheckBox(profile.getName());
			cb.setUserData(profile);
			checkBoxes.add(cb);
		}
		setPadding(new Insets(10.0));
		getChildren().addAll(checkBoxes);
	}

	@Override
	public void applySelection() {
		// If nothing is checked, an empty list is saved.
		ArrayList<SigningProfile> apply = new ArrayList<SigningProfile>();
		for(CheckBox cb : checkBoxes) {
			if(cb.isSelected()) {
				apply.add((SigningProfile) cb.getUserData());
			}
		}
		SigningProfileStore.saveProfiles(apply);
	}

	@Override
	public String getTitle() {
		return TITLE;
	}

	@Override
	public String getIconPath() {
		return PanelHost.ICON_PATH;
	}

	@Override
	public boolean isConfirmable() {
		return true;
	}

	@Override
	public boolean isResizable() {
		return false;
	}

	@Override
	public boolean isRequired() {
		return true;
	}
}
