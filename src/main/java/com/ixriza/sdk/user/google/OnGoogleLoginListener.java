/*
 * Told, with no data, that a Google login succeeded; it has no failure callback.
 */
package com.ixriza.sdk.user.google;

public interface OnGoogleLoginListener {
    void onLoginSuccess();
}
