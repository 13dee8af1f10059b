package com.dorrerix.tv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dorrerix.tv";

    public static final String VERSION_NAME = "1.0.5";
    public static final int VERSION_CODE = 6;

    public static final String DEFAULT_SERVER_URL = "https://media-server.example";

    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
