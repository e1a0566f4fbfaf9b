/*
 * Parses and formats the two date text forms with a new SimpleDateFormat on each call, so no
 * formatter is shared between threads. parseDate picks the pattern from the text itself. The
 * formatting methods all go through format, which supplies the empty result for null.
 */
package app.update;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date texts: the server's "yyyy-MM-dd HH:mm:ss" and the lock's raw BCD digits "yyyyMMddHHmmss".
 * Formatting a null date gives "".
 */
public class DateUtils {
    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String RAW_FORMAT = "yyyyMMddHHmmss";

    // server text or raw digits; null when empty or unparseable
    public static Date parseDate(String text) {
        if (StringUtil.isEmpty(text)) {
            return null;
        }
        try {
            // A '-' anywhere selects the server pattern: "2024-03-05 07:08:09" uses it,
            // "20240305070809" uses the raw one, and "no date" fails as raw text and yields null.
            return new SimpleDateFormat(text.indexOf('-') != -1 ? SERVER_FORMAT : RAW_FORMAT).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(String pattern, Date date) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static String toRawString(Date date) {
        return format(RAW_FORMAT, date);
    }

    public static String currentTimeString() {
        return format(SERVER_FORMAT, new Date());
    }

    // full server text, so parseDate reads it back
    public static String formatDisplay(Date date) {
        return format(SERVER_FORMAT, date);
    }

    public static String formatDateTime(Date date) {
        // Seconds are dropped, so parseDate returns null for this text, because the server pattern
        // requires them.
        return format("yyyy-MM-dd HH:mm", date);
    }

    public static String formatDate(Date date) {
        return format("yyyy-MM-dd", date);
    }


    // for file names: digits only
    public static String now() {
        return toRawString(new Date());
    }

    // milliseconds since 1970
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }
}
