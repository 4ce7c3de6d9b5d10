package spl.infojunction.therealnews;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
