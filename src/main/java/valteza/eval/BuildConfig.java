package valteza.eval;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
