package com.fenrotix.ufiselect;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
