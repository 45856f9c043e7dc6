package com.quarovo.zaiyiqi_ucad;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
