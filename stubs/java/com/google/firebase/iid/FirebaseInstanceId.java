// Stand-in for Firebase Instance ID (not served here): issues one token per installation, kept in the app's own storage.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
  private static final FirebaseInstanceId instance = new FirebaseInstanceId();

  public static FirebaseInstanceId getInstance() {
    return instance;
  }

  /**
   * This stub never returns null; the real getToken may return null.
   */
  public String getToken() {
    SharedPreferences preferences = ActivityThread.currentApplication().getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    String token = preferences.getString("token", null);
    if (token == null) {
      token = UUID.randomUUID().toString().replace("-", "");
      preferences.edit().putString("token", token).apply();
    }
    return token;
  }
}
