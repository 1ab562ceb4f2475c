/*
 * Stand-in for Play Games v1's result codes that GoogleApi reads. Not part of the SDK.
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = 10001;

    private GamesActivityResultCodes() {
    }
}
