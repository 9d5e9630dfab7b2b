package com.selnevia.crma;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selnevia.crma";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "crma";
  public static final int VERSION_CODE = 5134004;
  public static final String VERSION_NAME = "5.1.35";
}
