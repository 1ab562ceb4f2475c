package com.ixriza.sdk.voice.msgvoice;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ixriza.sdk.voice.msgvoice";
    public static final String BUILD_TYPE = "release";
}
