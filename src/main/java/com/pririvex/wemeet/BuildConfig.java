package com.pririvex.wemeet;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
