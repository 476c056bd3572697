package lv.synerix.signanywhere;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Latvian chosen in the preferences: after a restart the program loads the Latvian texts.
 */
class LanguageTest {

	@Test
	void latvianChosenInPreferencesGivesLatvianTextsAfterRestart() throws Exception {
		AppHarness.start();
		try {
			// what the preferences dialog stores on Apply
			AppPreferences.setLanguage(LocalizedStrings.LANGUAGE_LV);
			// what the program does at its start (SignAnywhere.initConfig)
			LocalizedStrings.setLocale(LocalizedStrings.detectLocale());

			assertEquals(LocalizedStrings.LOCALE_LV, LocalizedStrings.getLocale());
			assertEquals("Fails", LocalizedStrings.getString("AppMenu.1"));
			assertEquals("Palīdzība", LocalizedStrings.getString("AppMenu.help"));
			assertEquals("Latviešu", LocalizedStrings.getString("language_lv"));
			assertEquals("Par SignAnywhere", LocalizedStrings.format("AppMenu.16", "SignAnywhere"));
		} finally {
			AppPreferences.setLanguage(LocalizedStrings.LANGUAGE_EN);
			LocalizedStrings.setLocale(LocalizedStrings.LOCALE_EN);
		}
		assertEquals("File", LocalizedStrings.getString("AppMenu.1"));
	}
}
