package com.ci123.kitchen;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
