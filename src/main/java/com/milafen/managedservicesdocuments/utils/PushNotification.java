/*
 * Native module, named TPUtilsPushNotification in JavaScript, whose getToken reads the device's
 * current Firebase instance ID token synchronously and returns it through a JavaScript callback.
 */
package com.milafen.managedservicesdocuments.utils;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.firebase.iid.FirebaseInstanceId;

public class PushNotification extends ReactContextBaseJavaModule {
  public PushNotification(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void getToken(Callback callback) {
    // This can be null when no token has been generated yet, and it is passed to the callback
    // unchanged.
    String token  = FirebaseInstanceId.getInstance().getToken();
    callback.invoke(token);
  }

  @Override
  public String getName() {
    return "TPUtilsPushNotification";
  }
}
