package com.ixriza.sdk.social.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.social.web.SocialWebViewActivity;

/**
 * 网页请求打开的链接
 */
public class LinkUtil {

    /**
     * 交给外部浏览器
     */
    public static void openInBrowser(String link) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * 在新的网页界面中打开
     */
    public static void openInWebView(String link) {
        Context context = IxriZaCore.getApplicationContext();
        start(new Intent(context, SocialWebViewActivity.class).putExtra(SocialWebViewActivity.KEY_URL, link));
    }

    private static void start(Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            IxriZaCore.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            LogUtil.e("open link failed: " + e);
        }
    }
}
