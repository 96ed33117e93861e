package pro.lorvemex.user;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "production";
    public static final String APPLICATION_ID = "com.maoyugou.app";
    public static final String VERSION_NAME = "0.2.7";
    public static final int VERSION_CODE = 11;
    public static final boolean MYG_PRODUCTION = true;
    public static final String EMAS_APP_KEY = "YOUR_EMAS_APP_KEY";
    public static final String EMAS_APP_SECRET = "YOUR_EMAS_APP_SECRET";
}
