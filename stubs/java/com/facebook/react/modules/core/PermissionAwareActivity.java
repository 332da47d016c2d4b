// Stand-in for React Native's PermissionAwareActivity (no JS engine runs here and React Native's Android artifacts are not served).
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
  void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
