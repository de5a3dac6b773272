package com.dravinex.zqFlashlight;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
