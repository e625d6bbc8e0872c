package com.ellato.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ellato.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";
    public static final boolean CHECKS_FOR_UPDATES = true;
    public static final String VERSION_URL = "https://updates.example/android/version.json";
}
