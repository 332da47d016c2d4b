/*
 * Holds one process-wide private SharedPreferences file picked by init; getSharedPreferences
 * returns null until init runs, and a later init replaces the file.
 */
package com.milafen.managedservicesdocuments.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedHandler {

  private static SharedPreferences sharedPreferences;

  public static void init(Context context, String name) {
    sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  static SharedPreferences getSharedPreferences() {
    return sharedPreferences;
  }
}
