package com.lanbemex.simgap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String LIBRARY_PACKAGE_NAME = "com.lanbemex.simgap";
  public static final String BUILD_TYPE = "release";
}
