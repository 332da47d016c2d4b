/*
 * Native module, named UserDefaultsViewManager in JavaScript, that reads and writes an EULA
 * acceptance flag under the "AcceptedEula" key and can close the app. Each accessor calls
 * initSharedHandler first, so SharedHandler is set up with this context and store name before
 * SharedDataProvider is used.
 */
package com.milafen.managedservicesdocuments.utils;

import android.os.Process;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class UserDefaults extends ReactContextBaseJavaModule {

  /**
   * Store name passed to SharedHandler.init on every access.
   */
  private String shared_name = "com.milafen.managedservicesdocuments.userdefaults";

  public UserDefaults(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  private void initSharedHandler() {
    SharedHandler.init(getReactApplicationContext(), shared_name);
  }

  @ReactMethod
  public void getUserDefaultAcceptEula(Callback callback){
    initSharedHandler();
    callback.invoke(SharedDataProvider.getSharedValue("AcceptedEula"));
  }

  @ReactMethod
  public void setAcceptEula(String status){
    initSharedHandler();
    SharedDataProvider.putSharedValue("AcceptedEula", "true");
  }

  @ReactMethod
  public void cancelEula() {
      // Ends this app's own process at once, so nothing is reported back to JavaScript.
      Process.killProcess(Process.myPid());
    }

  @Override
  public String getName() {
    return "UserDefaultsViewManager";
  }
}
