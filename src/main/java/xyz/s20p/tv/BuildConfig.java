package xyz.s20p.tv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "xyz.s20p.tv";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 351;
  public static final String VERSION_NAME = "0.1.351";
}
