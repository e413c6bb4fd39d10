/*
 * Decides whether data cached at a given time is stale, and treats a missing timestamp as expired.
 */
package com.valtenor.sdk;

import java.util.Date;

public class CachingUtils {

    public static final long BC_CACHE_SLIDING_EXPIRATION_IN_SECONDS = 30 * 60;

    public static boolean hasCacheExpiredForObjectsCachedAt(Date cachedAt) {
        if (cachedAt == null) {
            return true;
        }
        Date now = new Date();
        // Integer division truncates, so 1800.9 seconds counts as 1800 and is not yet past the
        // limit.
        long differenceInSeconds = (now.getTime() - cachedAt.getTime()) / 1000;
        if (differenceInSeconds > BC_CACHE_SLIDING_EXPIRATION_IN_SECONDS) {
            return true;
        }
        return false;
    }
}
