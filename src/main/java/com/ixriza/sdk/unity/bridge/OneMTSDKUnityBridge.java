package com.ixriza.sdk.unity.bridge;

import android.text.TextUtils;
import android.util.Log;

import com.ixriza.sdk.component.util.LogUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The Unity game's way into the SDK. Unity calls {@link #callNative} with the name of a u3d_ call
 * (without the prefix) and its JSON arguments; answers that come later go back to the Unity object's
 * NativeCallback method as {"callbackId": id, "result": {...}}.
 */
public final class OneMTSDKUnityBridge {
    static final String UNITY_OBJECT = "OneMTSDKUnityBridge";
    static final String UNITY_METHOD = "NativeCallback";
    private static final OneMTIMBridge IM_BRIDGE = new OneMTIMBridge();

    private OneMTSDKUnityBridge() {
    }

    /** Runs u3d_&lt;method&gt; and returns its synchronous result as text, or null when there is none. */
    public static String callNative(String method, String params) {
        try {
            for (Method m : OneMTIMBridge.class.getDeclaredMethods()) {
                if (!m.getName().equals("u3d_" + method)) {
                    continue;
                }
                m.setAccessible(true);
                Object result = m.getParameterTypes().length == 0 ? m.invoke(IM_BRIDGE)
                        : m.invoke(IM_BRIDGE, new JSONObject(TextUtils.isEmpty(params) ? "{}" : params));
                return result == null ? null : String.valueOf(result);
            }
            LogUtil.e("unknown Unity call: " + method);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    /** Sends an answer to the Unity object: NativeCallback(Integer callbackId, Map result). */
    public static void nativeCallbackUnity(int callbackId, Map<String, ?> result) {
        try {
            JSONObject message = new JSONObject();
            message.put("callbackId", callbackId);
            message.put("result", result == null ? new JSONObject() : new JSONObject(result));
            UnityPlayer.UnitySendMessage(UNITY_OBJECT, UNITY_METHOD, message.toString());
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }
}
