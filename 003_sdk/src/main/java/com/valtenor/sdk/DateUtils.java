package com.valtenor.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class DateUtils {
    static Locale locale = Locale.getDefault();
    static TimeZone utcZone = TimeZone.getTimeZone("UTC");

    /**
     * Get utc offset for now in current locale
     *
     * @return utc offset string
     */
    public static String getUtcOffset() {
        Calendar calendar = Calendar.getInstance(utcZone, locale);
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
        return sdf.format(calendar.getTime());
    }

    /**
     * Get the first day of the previous month in UTC
     *
     * @return date on the first day of the previous month
     */
    public static Date getStartOfPreviousMonth() {
        Calendar calendar = Calendar.getInstance(utcZone, locale);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTime();
    }


    public static boolean isExpired(Date date) {
        if (date == null) {
            return true;
        }
        // A date counts as expired once more than 1800 seconds (30 minutes) have passed. A null
        // date counts as expired.
        return ((new Date().getTime() - date.getTime()) / 1000) > 1800;
    }

}
