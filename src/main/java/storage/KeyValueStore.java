/*
 * Every read goes through getAll, so a key's value is found whatever type it was written with.
 * Writes use apply, which updates memory at once and saves to disk later.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences, the SharedPreferences file "Hunter". An absent key reads as "", 0 or
 * false; numbers are read from whatever type the key holds, a number or its text.
 */
public class KeyValueStore {
    private final SharedPreferences preferences;

    public KeyValueStore(Context context) {
        preferences = context.getSharedPreferences("Hunter", Context.MODE_PRIVATE);
    }

    private Object get(String key) {
        return preferences.getAll().get(key);
    }

    private Number getNumber(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        // Anything else, null or a String included, is parsed from its text: "12.7" reads as 12
        // from getInt and as 12.7 from getDouble, while an absent key becomes "null" and so 0.
        try {
            return Double.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getString(String key) {
        Object value = get(key);
        // A value of another type comes back as its text; an int 4, for example, reads as "4".
        return value == null ? "" : String.valueOf(value);
    }

    public boolean getBoolean(String key) {
        // Only a stored Boolean true counts; the string "true" reads as false.
        return Boolean.TRUE.equals(get(key));
    }

    public int getInt(String key) {
        return getNumber(key).intValue();
    }

    public long getLong(String key) {
        return getNumber(key).longValue();
    }

    public float getFloat(String key) {
        return getNumber(key).floatValue();
    }

    public double getDouble(String key) {
        return getNumber(key).doubleValue();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
