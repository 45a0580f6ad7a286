package com.lanrolor.hcdpos.utils;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads Android system properties; android.os.SystemProperties is hidden from apps, so it is
 * reached through reflection.
 */
public class SystemProperties {
    private static final String TAG = "HCDPOSJAR.SystemProperties";

    /**
     * @param key property name
     * @param def value returned when the property is unset or can't be read
     * @return the property's value, or def
     */
    public static String get(String key, String def) {
        try {
            // Looked up on every call. Any failure, the class missing included, gives def.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // A static method, hence the null receiver.
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            Log.w(TAG, "get " + key + " fail: " + e);
            return def;
        }
    }
}
