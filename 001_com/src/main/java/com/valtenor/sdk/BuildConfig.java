package com.valtenor.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.valtenor.sdk";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "com.valtenor.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 21081;
  public static final String VERSION_NAME = "2.1.8-r1";
  // Fields from default config.
  public static final boolean BC_DEBUG_MODE = false;
  public static final String BC_SDK_GITHASH = "3451684";
  public static final String BC_SDK_VERSION = "2.1.8-r1";
}
