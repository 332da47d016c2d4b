/*
 * Starts MainActivity under Robolectric and prints, without asserting, what the app shows at
 * start: the application class, whether the splash dialog is showing and its view tree, the main
 * component name and the native module names of the current React context.
 */
package com.milafen.managedservicesdocuments;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactInstanceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app under Robolectric and prints what it shows: mvn -q test -Dtest=AppStart */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Taken right after setup, the latest dialog is the splash that AppTest expects to be showing.
    Dialog splash = ShadowDialog.getLatestDialog();
    ReactInstanceManager manager = activity.getReactInstanceManager();
    System.out.println("Application: " + activity.getApplication().getClass().getName());
    System.out.println("Splash dialog showing: " + splash.isShowing());
    print(splash.findViewById(android.R.id.content), "  ");
    System.out.println("Main component: " + manager.getMainComponentName());
    System.out.println("Native modules: " + manager.getCurrentReactContext().getNativeModuleNames());
  }

  private static void print(View view, String indent) {
    // Walks the tree depth first, indenting two more spaces per level and quoting the text of each
    // TextView.
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    System.out.println(indent + view.getClass().getSimpleName() + text);
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
  }
}
