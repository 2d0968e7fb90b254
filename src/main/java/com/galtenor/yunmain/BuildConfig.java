package com.galtenor.yunmain;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.seltevo.bingf.lmzh_cws";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.6.30.2012";
  public static final int VERSION_CODE = 69;
}
