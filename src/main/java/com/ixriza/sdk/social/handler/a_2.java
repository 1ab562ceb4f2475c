package com.ixriza.sdk.social.handler;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.ixriza.im.entry.OneMTIMSDK;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.social.b.g;
import com.ixriza.sdk.social.web.JsResponseHandler;
import com.ixriza.sdk.social.web.model.JsRequestDataWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 页面的 IM 操作，在主线程交给聊天模块的入口 OneMTIMSDK：打开单个会话、打开全部会话、连接与断开。
 * 连接与断开按方法名在运行时查找；入口没有该方法时答复 {result:false, error:"im not integrated"}。
 */
public class a_2 {
    private static final String IM_SDK = "com.ixriza.im.entry.OneMTIMSDK";
    private final JsResponseHandler responseHandler;

    public a_2(JsResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void doRequest(final String action, final JsRequestDataWrapper wrapper) {
        final AtomicBoolean answered = new AtomicBoolean();
        g.a().subscribe(o -> {
            try {
                switch (action) {
                    case "openIMSingleConversation": {
                        Map<String, Object> params = GsonUtil.parseToMapWithTypeToken(wrapper.getParams());
                        Object type = params == null ? null : params.get("type");
                        Object targetId = params == null ? null : params.get("targetId");
                        OneMTIMSDK.startDetailIM(String.valueOf(type instanceof Number ? ((Number) type).intValue() : 0),
                                targetId == null ? "" : String.valueOf(targetId), null);
                        break;
                    }
                    case "openIMAllConversations":
                        OneMTIMSDK.startIM((FragmentActivity) responseHandler.getActivity(), new Bundle());
                        break;
                    case "setUpIMConnectServer":
                        // 连接结果由 IIMInitCallback 的 onComplete / onFailure 答复
                        invoke(wrapper, answered, "initIM", IxriZaCore.getApplication(), null, null);
                        return;
                    default:
                        invoke(wrapper, answered, "offline", responseHandler.getActivity());
                        break;
                }
                answer(wrapper, answered, true, "");
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                answer(wrapper, answered, false, "im not integrated");
            } catch (InvocationTargetException e) {
                answer(wrapper, answered, false, String.valueOf(e.getCause()));
            } catch (Exception e) {
                answer(wrapper, answered, false, String.valueOf(e));
            }
        });
    }

    /**
     * 调用 OneMTIMSDK 中同名、同参数个数的静态方法；为空的回调参数换成按 onComplete / onFailure 答复页面的回调
     */
    private void invoke(final JsRequestDataWrapper wrapper, final AtomicBoolean answered, String name, Object... args) throws Exception {
        for (Method method : Class.forName(IM_SDK).getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length) {
                continue;
            }
            for (int index = 0; index < args.length; index++) {
                if (args[index] == null && types[index].isInterface()) {
                    args[index] = Proxy.newProxyInstance(types[index].getClassLoader(), new Class<?>[]{types[index]}, (proxy, callback, callbackArgs) -> {
                        if ("onComplete".equals(callback.getName())) {
                            answer(wrapper, answered, true, "");
                        } else if ("onFailure".equals(callback.getName())) {
                            answer(wrapper, answered, false, callbackArgs == null ? "" : Arrays.toString(callbackArgs));
                        } else if ("equals".equals(callback.getName())) {
                            return proxy == callbackArgs[0];
                        } else if ("hashCode".equals(callback.getName())) {
                            return System.identityHashCode(proxy);
                        }
                        Class<?> returnType = callback.getReturnType();
                        return returnType == boolean.class ? Boolean.FALSE : returnType.isPrimitive() && returnType != void.class ? 0 : null;
                    });
                }
            }
            method.invoke(null, args);
            return;
        }
        throw new NoSuchMethodException(IM_SDK + "." + name);
    }

    private void answer(JsRequestDataWrapper wrapper, AtomicBoolean answered, boolean result, String error) {
        if (answered.compareAndSet(false, true)) {
            responseHandler.responseResult(wrapper, result, error);
        }
    }
}
