/*
 * Starts MainActivity under Robolectric and calls the registered native modules directly,
 * collecting each callback answer in one list in call order. The tests cover module registration
 * and splash hiding, the EULA flag surviving a new React context and cancelling it ending the
 * process, a stable push token, and a camera permission moving from denied to granted.
 */
package com.milafen.managedservicesdocuments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import com.evlenex.rnpermissions.RNPermissionsModule;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.milafen.managedservicesdocuments.utils.PushNotification;
import com.milafen.managedservicesdocuments.utils.UserDefaults;

import org.devio.rn.splashscreen.SplashScreenModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  private MainActivity activity;
  private final List<Object> answers = new ArrayList<>();
  /**
   * Records only the first argument of each callback invocation.
   */
  private final Callback answer = args -> answers.add(args[0]);

  /**
   * Each call builds a fresh activity and overwrites activity, so a second call yields a new React
   * context.
   */
  private ReactContext start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    return activity.getReactInstanceManager().getCurrentReactContext();
  }

  @Test
  public void startShowsSplashRegistersModulesAndHideClosesIt() {
    ReactContext context = start();
    assertTrue(activity.getApplication() instanceof MainApplication);
    assertEquals("Documents", activity.getReactInstanceManager().getMainComponentName());
    // The order follows MainApplication's package list: splash, permissions, then UtilsPackage's
    // two modules.
    assertEquals("[SplashScreen, RNPermissions, TPUtilsPushNotification, UserDefaultsViewManager]",
        String.valueOf(context.getNativeModuleNames()));
    Dialog splash = ShadowDialog.getLatestDialog();
    assertTrue(splash.isShowing());
    assertTrue(splash.findViewById(android.R.id.content) != null);

    ((SplashScreenModule) context.getNativeModule("SplashScreen")).hide();
    // Runs the pending main-looper work so the hide can take effect before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(splash.isShowing());
  }

  @Test
  public void eulaIsStoredOnAcceptanceAndKeptForANewContext() {
    UserDefaults userDefaults = (UserDefaults) start().getNativeModule("UserDefaultsViewManager");
    userDefaults.getUserDefaultAcceptEula(answer);
    userDefaults.setAcceptEula("true");
    userDefaults.getUserDefaultAcceptEula(answer);
    ((UserDefaults) start().getNativeModule("UserDefaultsViewManager")).getUserDefaultAcceptEula(answer);
    // The first read is null before acceptance; the third comes from a module in a newly started
    // context, so the value was stored, not held only in that module.
    assertEquals(Arrays.asList(null, "true", "true"), answers);

    userDefaults.cancelEula();
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void pushTokenIsIssuedOncePerInstallation() {
    PushNotification push = (PushNotification) start().getNativeModule("TPUtilsPushNotification");
    push.getToken(answer);
    push.getToken(answer);
    assertFalse(((String) answers.get(0)).isEmpty());
    assertEquals(answers.get(0), answers.get(1));
  }

  @Test
  public void cameraPermissionIsDeniedThenGrantedWhenTheUserAllows() {
    RNPermissionsModule permissions = (RNPermissionsModule) start().getNativeModule("RNPermissions");
    permissions.check(permission.CAMERA, answer);
    // The permission is not held, so request stores the callback and prompts instead of answering;
    // only check's "denied" is recorded so far.
    permissions.request(permission.CAMERA, answer);
    assertEquals(Arrays.asList("denied"), answers);

    assertEquals(permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // The result callback changes no permission state, so the grant is made on the application
    // first for the later check to see it.
    shadowOf(activity.getApplication()).grantPermissions(permission.CAMERA);
    // Passing the recorded request code lets the module's REQUEST_CODE test pass, so its stored
    // callback answers "granted".
    activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
        new String[]{permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
    permissions.check(permission.CAMERA, answer);
    assertEquals(Arrays.asList("denied", "granted", "granted"), answers);
  }
}
