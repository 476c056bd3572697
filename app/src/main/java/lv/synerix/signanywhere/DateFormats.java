package lv.synerix.signanywhere;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Date formats shared by the dialogs, in the language the program started with, and the format of
 * the build date in /signanywhere.properties.xml.
 */
public final class DateFormats {

	/** Day only, as shown for certificate validity and in certificate lists. */
	public static final DateFormat DATE = DateFormat.getDateInstance(DateFormat.MEDIUM, LocalizedStrings.getLocale());

	/** Day and time, as shown for signing and document times. */
	public static final DateFormat DATE_TIME = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
			LocalizedStrings.getLocale());

	/** The build date, bundle.date, written by the build as yyyy-MM-dd. */
	public static final DateFormat BUNDLE_DATE = new SimpleDateFormat("yyyy-MM-dd");

	private DateFormats() {
	}
}
