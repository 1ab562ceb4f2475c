/*
 * Static pass-through to the ShareManager singleton: share starts a share on the given platform,
 * and the host Activity must forward its onActivityResult so that platform results come back to
 * ShareManager.
 */
package com.ixriza.sdk.core.provider;

import android.app.Activity;
import android.content.Intent;

import com.ixriza.sdk.callback.share.ShareCallback;
import com.ixriza.sdk.callback.share.bean.ShareInfo;
import com.ixriza.sdk.share.base.ShareManager;

public class ShareProvider {

    public static void share(Activity activity, String platform, ShareInfo shareInfo, ShareCallback callback) {
        ShareManager.getInstance().share(activity, platform, shareInfo, callback);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
