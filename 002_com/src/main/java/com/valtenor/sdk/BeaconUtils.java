/*
 * Pulls beacon fields out of one hex string at fixed character offsets: characters 18 to 49 become
 * a dashed UUID, 50 to 53 and 54 to 57 become unsigned 16-bit numbers, and 58 and 59 become a
 * signed byte.
 */
package com.valtenor.sdk;

import com.google.common.base.Strings;

public class BeaconUtils {

    public static String getProximityUUIDString(String hex) {
        if (Strings.isNullOrEmpty(hex)) {
            return "";
        }
        String procesed = hex.substring(18, 50);
        // Splits the 32 characters into groups of 8, 4, 4, 4 and 12 joined by dashes, giving a
        // 36-character string.
        procesed = procesed.substring(0, 8) + "-" + procesed.substring(8, 12) + "-" + procesed.substring(12, 16) + "-" + procesed.substring(16, 20) + "-" + procesed.substring(20, 32);
        return procesed;
    }

    public static int getMajor(String hex) {
        if (Strings.isNullOrEmpty(hex)) {
            return 0;
        }
        String strMajor = hex.substring(50, 54);
        // Read as an unsigned 16-bit value, so "FFFF" yields 65535.
        return Integer.parseInt(strMajor, 16);
    }

    public static int getMinor(String hex) {
        if (Strings.isNullOrEmpty(hex)) {
            return 0;
        }
        String strMinor = hex.substring(54, 58);
        return Integer.parseInt(strMinor, 16);
    }

    public static int getTXPower(String hex) {
        if (Strings.isNullOrEmpty(hex)) {
            return 0;
        }
        String strTXPower = hex.substring(58, 60);
        // Two hex digits parse to 0 to 255, and byteValue wraps anything above 127 to a negative
        // value, so "C5" (197) yields -59.
        return Short.valueOf(strTXPower, 16).byteValue();
    }
}
