// Stand-in for React Native's ViewManager (no JS engine runs here and React Native's Android artifacts are not served).
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
