package com.valtenor.sdk;

import java.util.Date;

class DateUtils {

    public static boolean isExpired(Date date) {
        if (date == null) {
            return true;
        }
        // A date counts as expired once more than 1800 seconds (30 minutes) have passed. A null
        // date counts as expired.
        return ((new Date().getTime() - date.getTime()) / 1000) > 1800;
    }

}
