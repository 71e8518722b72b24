/*
 * Reads typed values from SharedPreferences through getAll(). Each returns the fallback when the
 * key is missing or holds another type, instead of letting a typed getter throw
 * ClassCastException. There is no widening, so an Integer read with longValue gives the fallback.
 */
package vip.thatiam.rfs;

import android.content.SharedPreferences;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

final class SafePreferences {
    private SafePreferences() {}

    static boolean booleanValue(SharedPreferences preferences, String key, boolean fallback) {
        Object value = preferences.getAll().get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    static int intValue(SharedPreferences preferences, String key, int fallback) {
        Object value = preferences.getAll().get(key);
        return value instanceof Integer ? (Integer) value : fallback;
    }

    static long longValue(SharedPreferences preferences, String key, long fallback) {
        Object value = preferences.getAll().get(key);
        return value instanceof Long ? (Long) value : fallback;
    }

    static String stringValue(SharedPreferences preferences, String key, String fallback) {
        Object value = preferences.getAll().get(key);
        return value instanceof String ? (String) value : fallback;
    }

    static Set<String> stringSetValue(
            SharedPreferences preferences,
            String key,
            Set<String> fallback) {
        Object value = preferences.getAll().get(key);
        // One non-String element makes the whole set fall back. Otherwise an unmodifiable copy is
        // returned that keeps the stored iteration order.
        if (!(value instanceof Set)) return fallback;
        LinkedHashSet<String> strings = new LinkedHashSet<>();
        for (Object entry : (Set<?>) value) {
            if (!(entry instanceof String)) return fallback;
            strings.add((String) entry);
        }
        return Collections.unmodifiableSet(strings);
    }
}
