package com.velrerix.umap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String SDK_NAME = "umap";

  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.velrerix.umap";
  public static final String BUILD_TYPE = "release";

  public static final String SDK_VERSION_NAME="1.2.3";
}
