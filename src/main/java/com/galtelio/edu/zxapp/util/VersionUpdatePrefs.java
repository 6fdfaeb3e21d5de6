/*
 * Thin wrappers over the private SharedPreferences file "VersionUpdate". Every call opens the file
 * by name, so all callers share the same values. Writes use commit, which writes synchronously and
 * returns whether it succeeded.
 */
package com.galtelio.edu.zxapp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class VersionUpdatePrefs {

    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences settings = context.getSharedPreferences("VersionUpdate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static boolean putInt(Context context, String key, int value) {
        SharedPreferences settings = context.getSharedPreferences("VersionUpdate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * A missing key gives -1, which ApkDownloader takes to mean that no download id is stored; a
     * real value of -1 cannot be told apart from a missing one.
     */
    public static long getLong(Context context, String key) {
        return getLongOr(context, key, -1L);
    }

    /**
     * If the key holds a value of another type, for example one written with putInt,
     * SharedPreferences throws ClassCastException instead of returning the default.
     */
    public static long getLongOr(Context context, String key, long defaultValue) {
        SharedPreferences settings = context.getSharedPreferences("VersionUpdate", Context.MODE_PRIVATE);
        return settings.getLong(key, defaultValue);
    }

    public static int getIntOr(Context context, String key, int defaultValue) {
        SharedPreferences settings = context.getSharedPreferences("VersionUpdate", Context.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }

    public static boolean remove(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences("VersionUpdate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        return editor.commit();
    }

    public static boolean putString(Context context, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences("VersionUpdate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    public static String getStringOr(Context context, String key, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences("VersionUpdate", Context.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }
}
