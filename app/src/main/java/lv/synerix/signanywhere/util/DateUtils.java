/*
 * Date helpers built on one shared yyyy-MM-dd format: whole-day gaps between instants, dropping
 * the time of day, and parsing date strings, with checked errors rethrown as RuntimeException
 * carrying only the message.
 */
package lv.synerix.signanywhere.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateUtils
{
    private static final Logger LOG = LogManager.getLogger(DateUtils.class);
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
    public final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Whole days from d1 to d2, or 0 if d2 is before d1.
     */
    public static int daysBetween(Date d1, Date d2)
    {
        return daysBetween(d1.getTime(), d2.getTime());
    }

    /**
     * Counts whole 24-hour blocks and drops the remainder, so 36 hours gives 1 and 23 hours gives
     * 0.
     */
    public static int daysBetween(long t1, long t2)
    {
        if (t2 >= t1) {
            return (int) ((t2 - t1) / MILLIS_PER_DAY);
        }
        return 0;
    }

    public static Date truncateToDay(Date date)
    {
        try {
            // Formatting to a date-only string and parsing it back yields midnight of that day in
            // the default time zone.
            return date == null ? null : DATE_FORMAT.parse(DATE_FORMAT.format(date));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public static Date parseDate(String str)
    {
        try {
            DateFormat format = DATE_FORMAT;
            return format.parse(str);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
