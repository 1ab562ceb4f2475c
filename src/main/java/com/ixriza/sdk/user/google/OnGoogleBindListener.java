/*
 * Receives a Google bind's outcome: success with an IxriZaUserInfo, failure with no details.
 */
package com.ixriza.sdk.user.google;

import com.ixriza.sdk.user.base.model.IxriZaUserInfo;

public interface OnGoogleBindListener {
    void onBindSuccess(IxriZaUserInfo userInfo);

    void onBindFailed();
}
