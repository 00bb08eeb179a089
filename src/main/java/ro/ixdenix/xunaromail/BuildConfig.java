package ro.ixdenix.xunaromail;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ro.ixdenix.xunaromail";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "1.0.28";
    public static final boolean DEBUG = false;
}
