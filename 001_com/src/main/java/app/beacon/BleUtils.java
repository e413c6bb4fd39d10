/*
 * Static helpers for blank-string, UUID and collection checks.
 */
package app.beacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class BleUtils {

    /**
     * Whitespace-only strings count as blank, so "  " returns true.
     */
    public static boolean isNullOrBlank(String string) {
        return (string == null || string.trim().length() == 0);
    }

    public static boolean isNullUuid(String identifier) {
        return identifier.equals(NULL_UUID);
    }

    public static String getNullUuid() {
        return NULL_UUID;
    }
    private static final String NULL_UUID = "00000000-0000-0000-0000-000000000000";

    /**
     * Any exception from UUID.fromString, including a NullPointerException, yields false.
     */
    public static boolean isValidUuid(String identifier)
    {
        try
        {
            UUID uuid = UUID.fromString(identifier);
            return true;
        }
        catch (NullPointerException e)
        {
            return false;
        }
        catch (IllegalArgumentException e)
        {
            return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * True when the sizes match and removing every element of c2 from a copy of c1 leaves nothing;
     * [a, b] against [b, a] is true, and [a, b] against [a, c] leaves b and is false.
     */
    public static <T> boolean hasSameElements(Collection<T> c1, Collection<T> c2) {
        if (c1.size() == c2.size()) {
            Collection<T> c2Disjoint = new ArrayList<T>(c1);
            c2Disjoint.removeAll(c2);
            if (c2Disjoint.size() == 0) {
                return true;
            }
        }
        return false;
    }
}
