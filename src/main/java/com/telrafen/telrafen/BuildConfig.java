package com.telrafen.telrafen;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.mtishows.mtiplayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mti";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.6.5-mti";
  public static final String API_URL = "https://api.vendor.example/";
  public static final String CLIENT_ID = "YOUR_CLIENT_ID";
}
