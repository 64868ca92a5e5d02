package com.oblaria.plus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
