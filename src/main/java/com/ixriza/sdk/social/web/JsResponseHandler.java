package com.ixriza.sdk.social.web;

import android.app.Activity;
import android.content.Intent;

import com.ixriza.sdk.social.web.model.JsRequestDataWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * 交给各 handler 的答复入口：经 SocialJsInterface 把结果送回页面
 */
public class JsResponseHandler {
    private final SocialJsInterface jsInterface;

    public JsResponseHandler(SocialJsInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    public Activity getActivity() {
        return jsInterface.mActivity;
    }

    public void response(JsRequestDataWrapper wrapper, Map<String, Object> rspData) {
        wrapper.setRspData(rspData);
        jsInterface.response(wrapper);
    }

    /**
     * 答复 {result, error}
     */
    public void responseResult(JsRequestDataWrapper wrapper, boolean result, String error) {
        Map<String, Object> rspData = new HashMap<>();
        rspData.put("result", result);
        rspData.put("error", error);
        response(wrapper, rspData);
    }

    public void startActivityForResult(Intent intent, int requestCode, JsInterface.OnActivityResultListener listener) {
        jsInterface.startActivityForResult(intent, requestCode, listener);
    }
}
