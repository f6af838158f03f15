package net.dalverix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
