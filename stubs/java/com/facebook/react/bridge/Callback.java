// Stand-in for React Native's Callback (no JS engine runs here and React Native's Android artifacts are not served).
package com.facebook.react.bridge;

public interface Callback {
  void invoke(Object... args);
}
