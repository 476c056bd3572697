/*
 * Static access to signing profiles kept in AppPreferences: loading the stored list plus the
 * built-in default, saving a list, and reading or writing the selected profile id.
 */
package lv.synerix.signanywhere.security;

import java.util.ArrayList;
import java.util.List;

import lv.synerix.signanywhere.AppPreferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SigningProfileStore {

	private static final Logger LOG = LogManager.getLogger(SigningProfileStore.class);
  
	/**
	 * The default profile is appended to whatever AppPreferences returns, so it is always last.
	 */
	public static List<SigningProfile> loadProfiles() {
		List<SigningProfile> profiles = AppPreferences.listSigningProfiles();
		// The list returned by AppPreferences must accept add, or this throws
		// UnsupportedOperationException.
		profiles.add(SigningProfile.createDefault());
		return profiles;
	}

	public static void saveProfiles(List<SigningProfile> importProfiles) {
		AppPreferences.saveSigningProfiles(importProfiles);
	}

	/**
	 * A stored id of 0 skips the search. When the id is 0 or matches no profile, the default id is
	 * written back and a new default is returned, so the next call finds DEFAULT_ID. A stored
	 * DEFAULT_ID is found in the loop because loadProfiles appends the default.
	 */
	public static SigningProfile getSelectedProfile() {
		long selectedProfileId = AppPreferences.getSelectedProfileId();
		if (selectedProfileId != 0) {
			List<SigningProfile> profiles = loadProfiles();
			for(SigningProfile profile : profiles) {
				if(profile.getId() == selectedProfileId) {
					return profile;
				}
			}
		}
		setSelectedProfile(SigningProfile.createDefault());
		return SigningProfile.createDefault();
	}

	public static void setSelectedProfile(SigningProfile profile) {
		AppPreferences.setSelectedProfileId(profile.getId());
	}

	public static List<SigningProfile> createTestProfiles() {
		List<SigningProfile> profiles = new ArrayList<>();
		// Five profiles with i from 0 to 4: ids 123 to 127, and names ending in 0 to 4.
		for(int i =0; i < 5; i++) {
			SigningProfile p = new SigningProfile();
			p.setId(123+i);
			p.setName("Virtuālais paraksts "+i);
			profiles.add(p);
		}
		return profiles;
	}
}
