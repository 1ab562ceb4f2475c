package com.ixriza.sdk.entry;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ixriza.sdk.entry";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "20240104162625";
  // Field from build type: release
  public static final String VERSION_NAME = "5.7.0";
}
