/*
 * Exposes Android runtime permission checks and requests to JavaScript as the native module
 * "RNPermissions", answering each call through its callback with "granted" or "denied". check
 * answers at once from the application context. request answers at once when the permission is
 * already held; otherwise it stores the callback and asks the current activity, which must be a
 * PermissionAwareActivity, to prompt the user, and onRequestPermissionsResult later answers the
 * stored callback and clears it.
 */
package com.evlenex.rnpermissions;

import android.content.pm.PackageManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

public class RNPermissionsModule extends ReactContextBaseJavaModule implements PermissionListener {

    private static final int REQUEST_CODE = 1;
    private Callback pendingCallback;

    public RNPermissionsModule(ReactApplicationContext reactContext) {
      super(reactContext);
    }

    @Override
    public String getName() {
      return "RNPermissions";
    }

    private static String toStatus(boolean granted) {
      return granted ? "granted" : "denied";
    }

    private boolean isGranted(String permission) {
      return getReactApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @ReactMethod
    public void check(String permission, Callback callback) {
      callback.invoke(toStatus(isGranted(permission)));
    }

    @ReactMethod
    public void request(String permission, Callback callback) {
      if (isGranted(permission)) {
        callback.invoke(toStatus(true));
        return;
      }
      pendingCallback = callback;
      ((PermissionAwareActivity) getCurrentActivity()).requestPermissions(new String[]{permission}, REQUEST_CODE, this);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Returning false leaves results for other request codes, or arriving with no request
      // waiting, to other listeners.
      if (requestCode != REQUEST_CODE || pendingCallback == null)
        return false;
      // An empty grantResults array counts as denied.
      pendingCallback.invoke(toStatus(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED));
      pendingCallback = null;
      return true;
    }
}
