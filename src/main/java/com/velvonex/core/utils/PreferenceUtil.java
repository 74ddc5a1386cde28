/*
 * Reads and writes values in the app-private velvonex_sdk SharedPreferences file.
 */
package com.velvonex.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {
    public static final String FILE_NAME = "velvonex_sdk";

    private static SharedPreferences getPreferences(Context mContext) {
        return mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putInt(Context mContext, String key, int value) {
        // apply saves in the background, but a read right after still sees the new value in
        // memory.
        getPreferences(mContext).edit().putInt(key, value).apply();
    }

    public static void putString(Context mContext, String key, String value) {
        getPreferences(mContext).edit().putString(key, value).apply();
    }

    public static String getString(Context mContext, String key) {
        // An absent key reads as empty text.
        return getPreferences(mContext).getString(key, "");
    }
}
