/*
 * Callback that receives the result of a user deletion check as a map.
 */
package com.ixriza.sdk.callback.account;

import java.util.Map;

public interface OnCheckUserDeletionListener {
    void onCheckUserDeletion(Map<String, Object> result);
}
