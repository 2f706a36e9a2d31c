package com.gartetor.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.gartetor.player";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "1.8";
    public static final String SERVER_URL = "https://admin.signage-server.example";
}
