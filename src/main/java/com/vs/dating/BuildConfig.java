package com.vs.dating;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
