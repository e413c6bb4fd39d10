/*
 * Returns the device's current offset from UTC, such as -0500, because SimpleDateFormat formats in
 * the default zone rather than the Calendar's.
 */
package app.beacon;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtils {

  public static TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
  public static Locale defaultLocale = Locale.getDefault();

  public static String getUtcOffset() {
    Calendar calendar = Calendar.getInstance(utcTimeZone, defaultLocale);

    return new SimpleDateFormat("Z", Locale.US).format(calendar.getTime());

  }
}
