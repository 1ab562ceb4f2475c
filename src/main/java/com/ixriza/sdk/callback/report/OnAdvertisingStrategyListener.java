/*
 * Callback that reports whether an advertising strategy request succeeded, together with a flag.
 */
package com.ixriza.sdk.callback.report;

public interface OnAdvertisingStrategyListener {
    void onAdvertisingStrategy(boolean success, boolean flag);
}
