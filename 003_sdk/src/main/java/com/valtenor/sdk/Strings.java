/*
 * String and collection helpers: a blank check, a nil-UUID test, a size-and-membership comparison
 * of collections, and a numeric comparison of dotted versions.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class Strings {

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNullUuid(String uuid) {
        // uuid must not be null. The match is exact and case-sensitive, so an uppercase form would
        // not match.
        return uuid.equals(nullUuid());
    }

    private static String nullUuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * The sizes must be equal, and every element of a must appear in b. removeAll drops all
     * copies, so [x, x, y] and [x, y, y] count as the same.
     */
    public static <T> boolean sameElements(Collection<T> a, Collection<T> b) {
        if (a.size() == b.size()) {
            Collection<T> disjunction = new ArrayList<>(a);
            disjunction.removeAll(b);
            if (disjunction.size() == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return if version1 &gt; version2, returns positive value.
     * If version1 &lt; version2, returns negative value.
     * If versions are equal, returns 0.
     */
    public static int compareVersions(String version1, String version2) {
        // Splits on literal dots. A part that is not an integer, such as "0-beta", makes
        // Integer.parseInt throw a NumberFormatException.
        List<String> components1 = new ArrayList<>(Arrays.asList(version1.split("\\.")));
        List<String> components2 = new ArrayList<>(Arrays.asList(version2.split("\\.")));

        // If one version is smaller (example 1.0.1 vs 1.0), add additional components
        if (components1.size() < components2.size()) {
            while (components1.size() != components2.size()) {
                components1.add("0");
            }
        } else if (components1.size() > components2.size()) {
            while (components1.size() != components2.size()) {
                components2.add("0");
            }
        }

        // Compares parts from left to right, and the first difference decides. Example: "1.0"
        // versus "1.0.1" is padded to 1.0.0 versus 1.0.1 and returns -1.
        for (int i = 0; i < components1.size(); i++) {
            int component1 = Integer.parseInt(components1.get(i));
            int component2 = Integer.parseInt(components2.get(i));

            if (component1 != component2) {
                if (component1 > component2) {
                    return 1;
                } else if (component1 < component2) {
                    return -1;
                }
            }
        }

        return 0;
    }
}
