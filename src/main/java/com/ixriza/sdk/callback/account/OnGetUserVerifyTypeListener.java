/*
 * Callback that receives the result of a user verify-type lookup as a map.
 */
package com.ixriza.sdk.callback.account;

import java.util.Map;

public interface OnGetUserVerifyTypeListener {
    void onGetUserVerifyType(Map<String, Object> result);
}
