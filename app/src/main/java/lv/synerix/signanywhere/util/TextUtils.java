/*
 * String helpers: exception message and trace text, null-tolerant trimming and blank checks,
 * wrapping and extracting simple tag pairs, joining non-blank parts and a loose email check. All
 * methods are static and stateless; getMessageWithTrace builds on stackTraceToString and wrapInTag
 * on trimToEmpty.
 */
package lv.synerix.signanywhere.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TextUtils {

	private static final Logger logger = LogManager.getLogger(TextUtils.class);
	
	/**
	 * Null gives an empty string; the flush is needed because PrintWriter buffers output.
	 */
	public static String stackTraceToString(Throwable err) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintWriter ps = new PrintWriter(os);

		// printStackTrace already includes the cause chain
		if (err != null) {
			err.printStackTrace(ps);
		}
		ps.flush();
		return new String(os.toByteArray());
	}

	/**
	 * Null only for a null exception; message "x" with a trace gives "x", CRLF, then the trace.
	 */
	public static String getMessageWithTrace(Throwable ex, boolean includeTrace) {
		if (ex != null) {
			String msg = ex.getMessage();
			if (includeTrace) {
				String trace = stackTraceToString(ex);

				if (msg != null) {
					msg += "\r\n" + trace;
				} else {
					msg = trace;
				}
			}

			if (msg == null) {
				msg = "";
			}
			return msg;
		}

		return null;
	}

	public static String trimToEmpty(String arg) {
		return arg != null ? arg.trim() : "";
	}

	public static String wrapInTag(String tag, String content) {
		return "<" + tag + ">" + trimToEmpty(content) + "</" + tag + ">";
	}

	/**
	 * Tag "a" in "<a>hi</a>": indexes 0 and 5, and skipping tag.length()+2 bracket chars gives
	 * substring(3, 5) = "hi", untrimmed; a missing or misordered tag gives "".
	 */
	public static String extractTag(String tag, String content) {
		if (content != null) {
			int idxStart = content.indexOf("<" + tag + ">");
			int idxStop = content.indexOf("</" + tag + ">");

			if (idxStart >= 0 && idxStop > idxStart) {
				return content.substring(idxStart + tag.length() + 2, idxStop);
			}
		}
		
		return "";
	}

	/**
	 * ", " with " a", "", "b" gives "a, b": blank parts drop, others are trimmed.
	 */
	public static String joinNonEmpty(String separator, String... elements) {
		String result = "";

		if (elements != null) {
			for (String element : elements) {
				if (element != null && element.trim().length() != 0) {
					if (result.length() != 0) {
						result += separator;
					}
					result += element.trim();
				}
			}
		}

		return result;
	}

	public static String joinNonEmpty(String separator, List<String> elements) {
		if (elements != null) {
			return joinNonEmpty(separator, elements.toArray(new String[0]));
		}
		
		return "";
	}

	/**
	 * find() matches anywhere in the value; a null value throws inside matcher and yields false.
	 */
	public static boolean isValidEmail(final String value) {
		try {
			Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
			Matcher matcher = pattern.matcher(value);
			return matcher.find();
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return false;
		}
	}
	
	public static boolean isBlank(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static boolean isNotBlank(String value) {
		return !isBlank(value);
	}
}
