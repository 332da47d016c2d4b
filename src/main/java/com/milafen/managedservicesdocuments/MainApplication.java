/*
 * Application that gives React Native its host, whose package list decides which native modules
 * JavaScript can reach: the splash screen, runtime permissions and the app's utilities. The host
 * is built once with the application and returned on every getReactNativeHost call.
 */
package com.milafen.managedservicesdocuments;

import android.app.Application;

import com.evlenex.rnpermissions.RNPermissionsPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.milafen.managedservicesdocuments.utils.UtilsPackage;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.<ReactPackage>asList(
          new SplashScreenReactPackage(),
          new RNPermissionsPackage(),
          new UtilsPackage()
      );
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }
}
