package cn.draridex.videolink;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "cn.draridex.videolink";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.0.4";
  public static final int VERSION_CODE = 5;
  public static final boolean TEST_HOOKS = false;
}
