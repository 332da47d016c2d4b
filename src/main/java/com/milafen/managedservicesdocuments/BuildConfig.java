package com.milafen.managedservicesdocuments;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.milafen.managedservicesdocuments";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0.4";
  public static final String RN_AppSyncEndPoint = "https://appsync-api.example/graphql";
  public static final String RN_IdentityPoolId = "YOUR_IDENTITY_POOL_ID";
  public static final String RN_Region = "us-east-1";
  public static final String RN_UserPoolId = "YOUR_USER_POOL_ID";
  public static final String RN_UserPoolWebClientId = "YOUR_USER_POOL_WEB_CLIENT_ID";
}
