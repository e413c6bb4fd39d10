package app.beacon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates for API query parameters in the UTC pattern that GsonDates writes.
 */
public class DateFormatHelper {

    public static String format(Date date) {
        // A new formatter on each call, as SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
