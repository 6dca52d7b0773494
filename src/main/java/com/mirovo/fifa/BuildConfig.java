package com.mirovo.fifa;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mirovo.fifa";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1269;
    public static final String VERSION_NAME = "0.9.0";
}
