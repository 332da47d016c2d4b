// Stand-in for React Native's ReactContext (no JS engine runs here and React Native's Android artifacts are not served):
// the native modules by the names that JavaScript calls them, and the current activity.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /**
   * A duplicate name silently replaces the earlier module; React Native throws instead.
   */
  public void registerNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  public NativeModule getNativeModule(String moduleName) {
    return nativeModules.get(moduleName);
  }

  public Iterable<String> getNativeModuleNames() {
    return nativeModules.keySet();
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }
}
