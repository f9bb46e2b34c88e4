package com.lorvavex.app.bsai;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorvavex.app.bsai";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final String VERSION_NAME = "1.0.0";
  // Field from default config.
  public static final int VERSION_CODE = 2;
}
