package com.fennovo.huaxiSurgery.patient;

/** Generated config. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_CI_RELEASE = false;
  public static final String APPLICATION_ID = "com.fennovo.huaxiSurgery.patient";
  public static final String APP_NAME = "医术康";
  public static final String DEBUG_TYPE = "release";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.1";
  public static final int VERSION_CODE = 609091328;

  public static final String BETAQR_API_TOKEN_DEBUG = "YOUR_BETAQR_API_TOKEN_DEBUG";
  public static final String BETAQR_API_TOKEN_RELEASE = "YOUR_BETAQR_API_TOKEN_RELEASE";
}
