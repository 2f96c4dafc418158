package uk.co.syrodex.myschoolapp.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.myschoolapp.gamta.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gamta";
  public static final int VERSION_CODE = 319;
  public static final String VERSION_NAME = "2.3.27";
  public static final int USE_COMPOSE = 0;
  public static final int USE_LAST_UPDATE = 0;
  public static final int USE_STRONG_PASSWORD = 1;
}
