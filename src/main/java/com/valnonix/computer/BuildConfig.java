package com.valnonix.computer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.valnonix.computer";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "c_app";
    public static final int VERSION_CODE = 26;
    public static final String VERSION_NAME = "1.10.0";
    public static final boolean ALLOW_APK_UPDATE = true;
    public static final boolean DEBUG = false;
}
