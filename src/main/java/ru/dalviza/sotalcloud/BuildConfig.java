package ru.dalviza.sotalcloud;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wifilive.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wifi_live_tv_black";
  public static final int VERSION_CODE = 2008;
  public static final String VERSION_NAME = "1.2.8";
  public static final String default_available_language_list = "";
  public static final String RECEIVER_APPLICATION_ID = "YOUR_RECEIVER_APP_ID";
  public static final boolean UseOperstorServerStyle = true;
  public static final int DefaultServerStyleNum = 1;
}
