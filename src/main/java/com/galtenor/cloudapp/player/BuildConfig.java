package com.galtenor.cloudapp.player;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.galtenor.cloudapp.player";
  public static final String BUILD_TYPE = "release";
  public static final boolean ENABLE_UIAUTOMATION = false;
  public static final String FLAVOR = "video";
}
