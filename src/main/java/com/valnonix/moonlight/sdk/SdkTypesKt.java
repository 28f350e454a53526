/*
 * Reads loosely typed option values out of a string-keyed map and converts booleans, numbers and
 * strings into plain Java values, falling back to defaults. The *Arg methods read one key and the
 * *Any methods walk several keys in order. The toggle methods also accept a "no-" prefixed key,
 * which inverts the flag. No state is kept between calls.
 */
package com.valnonix.moonlight.sdk;

import kotlin.text.StringsKt;

import java.util.List;
import java.util.Map;

public final class SdkTypesKt {
    static final boolean booleanAny(Map<String, ? extends Object> map, List<String> keys, boolean defaultValue) {
        for (String key : keys) {
            // The first listed key present in either plain or "no-" form decides the result, even
            // when its value cannot be converted; later keys are not consulted.
            if (map.containsKey(key) || map.containsKey("no-" + key)) {
                return booleanToggle(map, key, defaultValue);
            }
        }
        return defaultValue;
    }

    static final boolean booleanArg(Map<String, ? extends Object> map, String key, boolean defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            // The number is truncated before the test, so 0.5 counts as false.
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            // Any other string, such as "yes" or "0", gives false rather than the default; "TRUE"
            // matches because the comparison ignores case.
            return StringsKt.equals((String) value, "true", true) || "1".equals(value);
        }
        return defaultValue;
    }

    // A "no-" prefixed key stands for the negated flag.
    static final boolean booleanToggle(Map<String, ? extends Object> map, String key, boolean defaultValue) {
        // The plain key wins when both forms are present.
        if (map.containsKey(key)) {
            return booleanArg(map, key, defaultValue);
        }
        String negatedKey = "no-" + key;
        if (map.containsKey(negatedKey)) {
            // Example: "no-x" mapped to true yields false, while a null or unconvertible value
            // there reads as false and so yields true.
            return !booleanArg(map, negatedKey, false);
        }
        return defaultValue;
    }

    static final boolean hasAny(Map<String, ? extends Object> map, String... keys) {
        for (String key : keys) {
            if (map.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    static final boolean hasBooleanToggleAny(Map<String, ? extends Object> map, List<String> keys) {
        // An empty key list answers false without touching the map.
        if (keys != null && keys.isEmpty()) {
            return false;
        }
        for (String key : keys) {
            if (map.containsKey(key) || map.containsKey("no-" + key)) {
                return true;
            }
        }
        return false;
    }

    static final int intAny(Map<String, ? extends Object> map, List<String> keys, int defaultValue) {
        for (String key : keys) {
            // Only plain keys are checked here, and a present but unparsable value returns the
            // default instead of trying the next key.
            if (map.containsKey(key)) {
                return intArg(map, key, defaultValue);
            }
        }
        return defaultValue;
    }

    static final int intArg(Map<String, ? extends Object> map, String key, int defaultValue) {
        Integer intArgOrNull = intArgOrNull(map, key);
        return intArgOrNull != null ? intArgOrNull.intValue() : defaultValue;
    }

    static final Integer intArgOrNull(Map<String, ? extends Object> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Fractions are truncated, so 3.9 becomes 3.
            return Integer.valueOf(((Number) value).intValue());
        }
        if (value instanceof String) {
            // A string must be a whole decimal integer; "3.9" gives null.
            return StringsKt.toIntOrNull((String) value);
        }
        return null;
    }

    static final String stringAny(Map<String, ? extends Object> map, String... keys) {
        for (String key : keys) {
            // Unlike intAny, a key holding a non-string value is skipped and the search moves on.
            String stringArg = stringArg(map, key);
            if (stringArg != null) {
                return stringArg;
            }
        }
        return null;
    }

    static final String stringArg(Map<String, ? extends Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }
}
