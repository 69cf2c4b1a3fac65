/*
 * Serializes and parses JSON through one shared Gson instance, which Gson allows across threads.
 */
package com.brirolor.blelib.util;

import com.google.gson.Gson;

public class JsonUtils {
    private static final Gson G = new Gson();

    public static String toJson(Object o) { return G.toJson(o); }

    public static <T> T fromJson(String s, Class<T> c) { return G.fromJson(s, c); }
}
