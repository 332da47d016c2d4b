// Stand-in for React Native's NativeModule (no JS engine runs here and React Native's Android artifacts are not served).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
