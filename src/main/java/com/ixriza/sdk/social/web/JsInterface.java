package com.ixriza.sdk.social.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 以 getJsInterfaceName() 的名字挂到页面的 window 上；答复通过 runJs 调用页面的 RESPONSE_JS_FUNCTION
 */
public abstract class JsInterface implements IJsInterface {
    /**
     * 页面接收答复的函数，参数为答复的 JSON
     */
    public static final String RESPONSE_JS_FUNCTION = "window.socialResponse";

    /**
     * 为某个 requestCode 等待页面 Activity 的结果
     */
    public interface OnActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    protected Activity mActivity;
    private WebView mWebView;
    private final Map<Integer, OnActivityResultListener> resultListeners = new ConcurrentHashMap<>();

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void bind(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, getJsInterfaceName());
    }

    @Override
    public void unbind() {
        if (mWebView != null) {
            mWebView.removeJavascriptInterface(getJsInterfaceName());
        }
        mWebView = null;
        mActivity = null;
        resultListeners.clear();
    }

    public boolean hasBind() {
        return mWebView != null;
    }

    /**
     * 在页面中执行 function(json)，须在主线程调用
     */
    public void runJs(String function, String json) {
        if (mWebView != null) {
            mWebView.evaluateJavascript(function + "(" + json + ")", null);
        }
    }

    /**
     * 由页面的 Activity 打开 intent，结果交给 listener
     */
    public void startActivityForResult(Intent intent, int requestCode, OnActivityResultListener listener) {
        if (mActivity == null) {
            listener.onActivityResult(Activity.RESULT_CANCELED, null);
            return;
        }
        resultListeners.put(requestCode, listener);
        mActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        OnActivityResultListener listener = resultListeners.remove(requestCode);
        if (listener != null) {
            listener.onActivityResult(resultCode, data);
        }
    }

    public abstract String getJsInterfaceName();
}
