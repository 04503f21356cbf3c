package com.renbenia.kaoqin;

/** Build-time constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.renbenia.kaoqin";
    /** The kaoqin.startUrl system property points the API at another server, such as the stand-in in stubs/. */
    public static final String START_URL = System.getProperty("kaoqin.startUrl", "https://portal.attendance.example/mobile/");
    public static final String USER_AGENT_SUFFIX = "YuanyuanAttendanceApp/1.0.28";
    public static final String VERSION_NAME = "1.0.28";
    public static final int VERSION_CODE = 30;
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
