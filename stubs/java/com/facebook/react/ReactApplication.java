// Stand-in for React Native's ReactApplication (no JS engine runs here and React Native's Android artifacts are not served).
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
