package me.zenroria;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
