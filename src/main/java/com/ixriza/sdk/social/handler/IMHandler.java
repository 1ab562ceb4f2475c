/*
 * Runs IM actions requested by the web page on the main thread and answers the page once through
 * JsResponseHandler. doRequest switches on the action name. Most actions answer as soon as the IM
 * call returns, while the connect action answers from its init callback. Every answer passes
 * through answer(), whose per-request AtomicBoolean drops any second reply, such as a late
 * callback after an exception has already answered.
 */
package com.ixriza.sdk.social.handler;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.ixriza.im.entry.OneMTIMSDK;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.social.util.MainThreadUtil;
import com.ixriza.sdk.social.web.JsResponseHandler;
import com.ixriza.sdk.social.web.model.JsRequestDataWrapper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 页面的 IM 操作，在主线程交给聊天模块的入口 OneMTIMSDK：打开单个会话、打开全部会话、连接与断开。
 */
public class IMHandler {
    private final JsResponseHandler responseHandler;

    public IMHandler(JsResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void doRequest(final String action, final JsRequestDataWrapper wrapper) {
        // One flag per request, shared by the lambda and the init callback, so that answers coming
        // from different threads still reach the page only once.
        final AtomicBoolean answered = new AtomicBoolean();
        // All IM calls here run inside this main-thread subscription; only the connect answer may
        // arrive later, from the callback.
        MainThreadUtil.onMainThread().subscribe(o -> {
            try {
                switch (action) {
                    case "openIMSingleConversation": {
                        Map<String, Object> params = GsonUtil.parseToMapWithTypeToken(wrapper.getParams());
                        // Missing params or keys fall back to a type of 0 and an empty targetId.
                        // For example, {"type":2,"targetId":"u1"} gives "2" and "u1", while a
                        // non-numeric type such as "2" in quotes gives "0".
                        Object type = params == null ? null : params.get("type");
                        Object targetId = params == null ? null : params.get("targetId");
                        OneMTIMSDK.startDetailIM(String.valueOf(type instanceof Number ? ((Number) type).intValue() : 0),
                                targetId == null ? "" : String.valueOf(targetId), null);
                        break;
                    }
                    case "openIMAllConversations":
                        // The page's activity is cast to FragmentActivity; any other activity type
                        // throws ClassCastException, which is caught below and answered as a
                        // failure.
                        OneMTIMSDK.startIM((FragmentActivity) responseHandler.getActivity(), new Bundle());
                        break;
                    case "setUpIMConnectServer":
                        // 连接结果由 IIMInitCallback 的 onComplete / onFailure 答复
                        OneMTIMSDK.initIM(IxriZaCore.getApplication(), new OneMTIMSDK.IIMInitCallback() {
                            @Override
                            public void onComplete() {
                                answer(wrapper, answered, true, "");
                            }

                            @Override
                            public void onFailure(String code, String message) {
                                answer(wrapper, answered, false, code + ": " + message);
                            }
                        }, null);
                        // Returns so that the shared success answer below is skipped; the init
                        // callback answers instead.
                        return;
                    // Every action not matched above, not only a disconnect, takes the offline
                    // path.
                    default:
                        OneMTIMSDK.offline((FragmentActivity) responseHandler.getActivity());
                        break;
                }
                answer(wrapper, answered, true, "");
            } catch (Exception e) {
                // The error text is the exception's toString, so it includes the class name.
                answer(wrapper, answered, false, String.valueOf(e));
            }
        });
    }

    private void answer(JsRequestDataWrapper wrapper, AtomicBoolean answered, boolean result, String error) {
        // compareAndSet lets only the first of the possible answers through.
        if (answered.compareAndSet(false, true)) {
            responseHandler.responseResult(wrapper, result, error);
        }
    }
}
