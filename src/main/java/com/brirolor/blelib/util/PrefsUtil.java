package com.brirolor.blelib.util;

import android.content.Context;
import android.content.SharedPreferences;

/** One store for the library: strings as they are, other values as JSON. */
public class PrefsUtil {
    private static final String FILE = "blelib";

    private static SharedPreferences sp(Context c) { return c.getSharedPreferences(FILE, Context.MODE_PRIVATE); }

    public static void put(Context c, String key, Object v) {
        sp(c).edit().putString(key, v instanceof String ? (String) v : JsonUtils.toJson(v)).apply();
    }

    /** def is a default string, or the class of a stored object (null when absent). */
    public static Object get(Context c, String key, Object def) {
        if (def instanceof Class) {
            String s = sp(c).getString(key, null);
            return s == null ? null : JsonUtils.fromJson(s, (Class<?>) def);
        }
        return sp(c).getString(key, (String) def);
    }

    public static void remove(Context c, String key) { sp(c).edit().remove(key).apply(); }
}
