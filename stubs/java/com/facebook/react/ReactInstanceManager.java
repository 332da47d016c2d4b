// Stand-in for React Native's ReactInstanceManager (no JS engine runs here and React Native's Android artifacts are not served):
// builds a React context holding each package's native modules under their names and records the started component.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
  private final Application application;
  private final List<ReactPackage> packages;
  private ReactContext currentReactContext;
  private String mainComponentName;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  /**
   * This builds the context at once; React Native builds it on a background thread.
   */
  void startReactApplication(Activity activity, String mainComponentName) {
    ReactApplicationContext reactContext = new ReactApplicationContext(application);
    for (ReactPackage reactPackage : packages) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        reactContext.registerNativeModule(module);
      }
    }
    reactContext.onHostResume(activity);
    currentReactContext = reactContext;
    this.mainComponentName = mainComponentName;
  }

  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }
}
