/*
 * Holds the process-wide locale and message bundle in one private instance and looks up text keys
 * in it. setLocale or setLocaleByLanguage loads the bundle. Until then, getLocale falls back to
 * the language in preferences without storing it, and lookups return the key wrapped in
 * exclamation marks. Only Latvian and English are recognized.
 */
package lv.synerix.signanywhere;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Localized string loader
 */
public final class LocalizedStrings {
	
	private static final Logger LOG = LogManager.getLogger(LocalizedStrings.class);

    public static final String LANGUAGE_EN = "en";
    public static final String LANGUAGE_LV = "lv";
    
	public static final Locale LOCALE_EN = new Locale(LANGUAGE_EN);
	public static final Locale LOCALE_LV = new Locale(LANGUAGE_LV);
	
	private Locale locale = null;
	private ResourceBundle bundle = null;
	
	private static final LocalizedStrings INSTANCE = new LocalizedStrings();
	
	protected LocalizedStrings() {
	}
	
	public static Locale[] supportedLocales() {
		// Returns a new array on each call, so a caller changing it cannot alter later results.
		return new Locale[] {LOCALE_LV, LOCALE_EN};
	}
	
	/**
	 * @return selected locale
	 */
	public static Locale getLocale() {
		// The detected locale is not stored, so preferences are read again on each call until
		// setLocale runs.
		return INSTANCE.locale == null ?  detectLocale() : INSTANCE.locale;
	}
	
	/**
	 * @param language case-insensitive language code
	 */
	public static void setLocaleByLanguage(String language) {
		Locale locale = findLocale(language);
		setLocale(locale != null ? locale : LOCALE_EN);
	}

    public static void setLocale(Locale locale) {
    	INSTANCE.loadBundle(locale);
    }
    
    protected void loadBundle(Locale locale) {
    	// The locale is assigned before the bundle loads, so if getBundle throws, the new locale
    	// stays while the old bundle remains.
    	this.locale = locale;
    	String package_name = LocalizedStrings.class.getName();
    	// Bundle base name is this class's package plus ".messages", for example
    	// "lv.synerix.signanywhere.messages".
    	String bundle_name = package_name.substring(0, package_name.lastIndexOf('.')) + ".messages";
		LOG.debug("setLocale: " + locale.toString() + ", bundle: " + bundle_name);
    	// do not fall back to default locale
    	bundle = ResourceBundle.getBundle(bundle_name, 
    			locale,
    			ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
    }
    
    /** 
     * Detect locale from preferences or default
     * @return locale from preferences or default
     */
	public static Locale detectLocale() {
		Locale locale = findLocale(AppPreferences.getLanguage());
		return locale != null ? locale : LOCALE_EN;
	}
	
	/** Find locale from supported languages by language code
	 * @param language 
	 * @return locale */
	public static Locale findLocale(String language) {
		if (language != null && language.length() != 0) {
			for(Locale locale : supportedLocales()) {
				// Matches ignoring case, so LV returns LOCALE_LV; null, empty or unsupported codes
				// such as de give null.
				if(language.equalsIgnoreCase(locale.getLanguage())) 
					return locale;
			}
		}
		return null;
	}

	public static String getString(String key) {
		return INSTANCE.lookup(key);
	}
	
	public String lookup(String key) {
		try {
			return bundle.getString(key); 
		} catch(Exception e) {
			// Both a null bundle, which throws when dereferenced, and a missing key end here.
			if(bundle == null) {
				LOG.warn("Uninitialized ResourceBundle!");
			} else {
				LOG.warn("Missing resource: key = " + key + ", locale = " + bundle.getLocale());
			}
		}
		// For example, a missing key PasswordDialog.8 shows as !PasswordDialog.8! in the
		// interface.
		return "!"+key+"!";
	}

	public static String format(String key, Object ... args) {
		// MessageFormat treats single quotes and braces in the pattern as syntax, so messages must
		// escape them.
		return MessageFormat.format(getString(key), args);
	}

}
