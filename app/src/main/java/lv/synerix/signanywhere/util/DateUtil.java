/*
 * Date helpers that count whole days between instants and cut dates to day precision through one
 * shared yyyy-MM-dd format.
 */
package lv.synerix.signanywhere.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DateUtil {

    private static final Logger LOGGER = LogManager.getLogger(DateUtil.class);

    /**
     * 86,400,000 milliseconds.
     */
    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;

    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    public static int daysBetween(Date d1, Date d2) {
        return daysBetween(d1.getTime(), d2.getTime());
    }

    /**
     * Counts whole elapsed 24-hour spans, not calendar days: 36 hours gives 1, and a reversed
     * order gives 0.
     */
    public static int daysBetween(long d1, long d2) {
        if (d2 >= d1) {
            return (int) ((d2 - d1) / MILLIS_PER_DAY);
        } else {
            return 0;
        }
    }

    /**
     * Formatting and then parsing drops the time of day as seen in the formatter's default time
     * zone; null passes through.
     */
    public static Date normalize(Date date){
        try {
            return (date == null) ? null : DATE_FORMAT.parse(DATE_FORMAT.format(date));
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }

    /**
     * Parse failures become an unchecked RuntimeException that carries only the message.
     */
    public static Date parse(String date){
        try {
            return DATE_FORMAT.parse(date);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }
    }
}
