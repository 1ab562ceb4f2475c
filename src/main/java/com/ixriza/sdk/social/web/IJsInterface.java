package com.ixriza.sdk.social.web;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

/**
 * 网页与原生之间的 JS 接口：绑定到页面的 WebView，随页面的 Activity 收到结果
 */
public interface IJsInterface {
    void bind(Activity activity, WebView webView);

    void unbind();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
