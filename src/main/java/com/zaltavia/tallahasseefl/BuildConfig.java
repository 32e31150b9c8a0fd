package com.zaltavia.tallahasseefl;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zaltavia.tallahasseefl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "withReactBundle";
  public static final int VERSION_CODE = 2040005689;
  public static final String VERSION_NAME = "2.6.21";
}
