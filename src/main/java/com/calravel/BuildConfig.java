package com.calravel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calravel.publictvapp.wfsu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "floridaChannel";
  public static final int VERSION_CODE = 263;
  public static final String VERSION_NAME = "4.4.23";
}
