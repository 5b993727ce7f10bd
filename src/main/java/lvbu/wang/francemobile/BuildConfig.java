package lvbu.wang.francemobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "lvbu.wang.racer.smartbike";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "racer";
    public static final int VERSION_CODE = 40020;
    public static final String VERSION_NAME = "4.2.0";
}
