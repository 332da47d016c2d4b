// Stand-in for React Native's ReactApplicationContext (no JS engine runs here and React Native's Android artifacts are not served).
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
