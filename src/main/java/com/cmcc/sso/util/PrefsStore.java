/*
 * Wraps one private SharedPreferences file with typed getters and setters. Each call looks the
 * file up again through the Context, so callers need no handle of their own.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's cache: one SharedPreferences file of the app.
 */
public final class PrefsStore {
  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("sso_cache", Context.MODE_PRIVATE);
  }

  public static String getString(Context context, String key, String defValue) {
    return prefs(context).getString(key, defValue);
  }

  public static void putString(Context context, String key, String value) {
    // apply() makes the value visible to later reads in this process at once and writes it to disk
    // in the background.
    prefs(context).edit().putString(key, value).apply();
  }

  public static long getLong(Context context, String key, long defValue) {
    return prefs(context).getLong(key, defValue);
  }

  public static void putLong(Context context, String key, long value) {
    prefs(context).edit().putLong(key, value).apply();
  }

  /**
   * Has the same effect as putString.
   */
  public static void save(Context context, String key, String value) {
    putString(context, key, value);
  }
}
