package com.qualetec.mineza;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.savethechildren.learning_tree";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 362;
  public static final String VERSION_NAME = "0.4.138";
  public static final String ACRA_HTTP_URI = "";
  public static final String ACRA_BASIC_LOGIN = "user";
  public static final String ACRA_BASIC_PASS = "secret";
  public static final String TEST_PORT = "null";
  public static final String TEST_HOST = "null";
}
