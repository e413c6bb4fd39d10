/*
 * Compares a UUID string against a fixed constant, and compares two collections by content
 * regardless of order.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Collection;

public class ComparisonUtils {

    public static boolean isEqualToEmptyUUIDString(String uuid) {
        return (uuid.equals("00000000-0000-0000-0000-000000000000"));
    }

    public static <T> boolean collectionsAreEqual(Collection<T> collection1, Collection<T> collection2) {
        if (collection1.size() != collection2.size()) {
            return false;
        }

        // Works on a copy so removeAll leaves the caller's collection untouched; since the sizes
        // already match, an empty remainder means each element had an equal in the second
        // collection.
        Collection<T> duplicateCollection1 = new ArrayList<>(collection1);
        duplicateCollection1.removeAll(collection2);

        if (duplicateCollection1.size() == 0) {
            return true;
        }

        return false;
    }

}
