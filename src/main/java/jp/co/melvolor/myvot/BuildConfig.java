package jp.co.melvolor.myvot;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.melvolor.myvot";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.0.12";
  public static final boolean DEVELOPMENT = false;
  public static final boolean STAGING = false;
  public static final boolean STAGING_TEMP = false;
  public static final boolean PRODUCTION = true;
  public static final boolean PRODUCTION_PRE = false;
}
