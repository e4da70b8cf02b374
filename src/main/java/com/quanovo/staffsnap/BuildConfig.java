package com.quanovo.staffsnap;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
