package com.ixrotec.test;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
