package com.quabeto.walkietalkie;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.quabeto.walkietalkie";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 45;
    public static final String VERSION_NAME = "0.13.7";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
