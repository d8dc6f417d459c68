package xxx.xxx.xxx;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "xxx.xxx.xxx";
    public static final String BUILD_TYPE = "debug";
}
