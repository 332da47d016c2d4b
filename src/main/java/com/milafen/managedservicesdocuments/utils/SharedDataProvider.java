/*
 * String get and put on SharedHandler's preferences; a missing key reads as null and writes are
 * saved with apply.
 */
package com.milafen.managedservicesdocuments.utils;

public class SharedDataProvider {

  public static String getSharedValue(String key) {
    return SharedHandler.getSharedPreferences().getString(key, null);
  }

  public static void putSharedValue(String key, String value) {
    SharedHandler.getSharedPreferences().edit().putString(key, value).apply();
  }
}
