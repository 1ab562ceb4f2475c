/*
 * Called by IxriZaIdentifier once its sdid and ad ID are ready.
 */
package com.ixriza.sdk.identifier;

public interface IdCompletionCallback {
    void onComplete();
}
