package com.solmeria.solmeria;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solmeria.solmeria";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "solmeria";
  public static final int VERSION_CODE = 1213;
  public static final String VERSION_NAME = "1.0.120";
  public static final String APPLIVERY_API_KEY = "YOUR_APPLIVERY_API_KEY";
  public static final String APPLIVERY_APP_ID = "YOUR_APPLIVERY_APP_ID";
}
