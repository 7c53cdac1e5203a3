/*
 * Wraps one private SharedPreferences file named "txwy_sdk", opened through the application
 * context on every call. Each put and remove uses commit, so it writes synchronously and blocks
 * the calling thread until the write finishes. Getters return the given default when the key is
 * absent. Reading a key with a different type from the one it was stored with throws
 * ClassCastException.
 */
package com.soldevel.passport.xdsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's settings, kept in one SharedPreferences file.
 */
public class SP {
    private static final String NAME = "txwy_sdk";

    private static SharedPreferences sp(Context ctx) {
        // Because the application context is used, every Activity or Service context reaches the
        // same file.
        return ctx.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context ctx, String key, String defValue) {
        return sp(ctx).getString(key, defValue);
    }

    public static void putString(Context ctx, String key, String value) {
        sp(ctx).edit().putString(key, value).commit();
    }

    public static int getInt(Context ctx, String key, int defValue) {
        return sp(ctx).getInt(key, defValue);
    }

    public static void putInt(Context ctx, String key, int value) {
        sp(ctx).edit().putInt(key, value).commit();
    }

    public static boolean getBoolean(Context ctx, String key, boolean defValue) {
        return sp(ctx).getBoolean(key, defValue);
    }

    public static void putBoolean(Context ctx, String key, boolean value) {
        sp(ctx).edit().putBoolean(key, value).commit();
    }

    public static long getLong(Context ctx, String key, long defValue) {
        return sp(ctx).getLong(key, defValue);
    }

    public static void putLong(Context ctx, String key, long value) {
        sp(ctx).edit().putLong(key, value).commit();
    }

    public static void remove(Context ctx, String key) {
        sp(ctx).edit().remove(key).commit();
    }
}
