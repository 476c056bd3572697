/*
 * Stand-in for the EDOC 1.x container library, written for this project from its callers:
 * the text format of the "Created" and "Modified" property timestamps.
 */
package lv.pasts.eme.edoc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class EDOCConstants {

    /** UTC, for example 2024-05-01T10:15:30Z. Not thread safe, like any SimpleDateFormat. */
    public static final DateFormat TIMESTAMP = utc("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private EDOCConstants() {
    }

    private static DateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
