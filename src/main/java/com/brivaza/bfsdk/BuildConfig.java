package com.brivaza.bfsdk;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "com.brivaza.bfsdk";

  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final int KINESIS_VERSION = 7;

  public static final String VERSION_NAME = "2.1.8";

  public static final String GitHash = "f5d54784";

  public static final String VERSION_CODE = "219107043511";

  public static final String VERSION_WITH_BUILD = "2.1.8-0";
}
