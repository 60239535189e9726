package com.valtavia.app.aquastar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rainwave.bluetoothtimer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "RAINWAVE";
  public static final int VERSION_CODE = 201;
  public static final String VERSION_NAME = "1.0.9.1";
  public static final boolean sensor_empty_icon = true;
}
