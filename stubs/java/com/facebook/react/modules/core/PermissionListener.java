// Stand-in for React Native's PermissionListener (no JS engine runs here and React Native's Android artifacts are not served).
package com.facebook.react.modules.core;

public interface PermissionListener {
  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
