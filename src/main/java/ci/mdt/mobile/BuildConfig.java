package ci.mdt.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ci.mdt.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 135;
  public static final String VERSION_NAME = "2.0";
}
