/*
 * Connects the game side to OneMTIMSDK and IxriZaMarquee. Requests arrive as package-private u3d_
 * methods, most taking a JSONObject of arguments. Each method reads its fields, calls the SDK and
 * usually returns null. Results and SDK events travel back through
 * OneMTSDKUnityBridge.nativeCallbackUnity as maps. They go either to a fixed id, for the static
 * IMCallback installed at init and the send-message callback, or to a callback id the caller put
 * in its JSON. UI work is queued with CommonUtil.postInMain. The two instance fields hold the
 * current friend-list and blacklist listeners so they can be swapped or removed.
 */
package com.ixriza.sdk.unity.bridge;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ixriza.chat.IShareMessageCallBack;
import com.ixriza.im.chat.IMIntentUtil;
import com.ixriza.im.chat.config.ImChatConfig;
import com.ixriza.im.chat.friend.FriendsListeners;
import com.ixriza.im.chat.gameassistant.GameAssistantConfig;
import com.ixriza.im.chat.gameassistant.GameAssistantInfo;
import com.ixriza.im.chat.ui.share.CallBack;
import com.ixriza.im.client.remote.GeneralCallback;
import com.ixriza.im.entry.IMLogUtil;
import com.ixriza.im.entry.IMSendMessageCallback;
import com.ixriza.im.entry.OneMTIMSDK;
import com.ixriza.im.entry.callback.OnGameAssistantClickCallback;
import com.ixriza.im.entry.callback.OnSendMessageCallback;
import com.ixriza.im.game.CallGameProxy;
import com.ixriza.im.util.CommonUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.widgets.IxriZaMarquee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneMTIMBridge {

    /**
     * Holds the listener most recently registered by u3d_registerFriendsUpdatedCallback, so a
     * later register or unregister passes the same object back to OneMTIMSDK. It is per bridge
     * instance, unlike the static callbacks below.
     */
    private OnFriendIdsChangedListenerImpl onFriendIdsChangedListener;
    /**
     * Blacklist counterpart of onFriendIdsChangedListener, set by
     * u3d_registerBlacklistUpdatedCallback and read when that listener is replaced or
     * unregistered.
     */
    private OnBlackListChangedListenerImpl onBlackListChangedListener;

    /**
     * Event sink handed to OneMTIMSDK.initIM by u3d_initIMSDK. Each handler repackages the SDK's
     * JSONObject into a map and forwards it under its own fixed id. Being static, it is shared by
     * every bridge instance. A handler that fails to read its input logs the stack trace and
     * forwards nothing for that event.
     */
    private static OneMTIMSDK.IMCallback callback = new OneMTIMSDK.IMCallback() {
        @Override
        public void onLatestMessages(JSONObject messages) {
            try {
                // The whole object is flattened by GsonUtil.parseToMap. Any exception, including a
                // parse failure, is logged and the event is dropped.
                Map<String, String> map = GsonUtil.parseToMap(messages.toString());
                OneMTSDKUnityBridge.nativeCallbackUnity(1303, map);
            } catch (Exception e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onUnreadMessageCount(JSONObject jsonObject) {

            try {
                // Same flattening as onLatestMessages, forwarded under a different id.
                Map<String, String> map = GsonUtil.parseToMap(jsonObject.toString());
                OneMTSDKUnityBridge.nativeCallbackUnity(1325, map);
            } catch (Exception e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onParseMsgContentV2(JSONObject object) {
            try {
                // Each absent key becomes an empty string, so the forwarded map carries all four
                // keys. A key that is present but can't be read as a string throws JSONException
                // and drops the whole event.
                String sender = object.has("sender") ? object.getString("sender") : "";
                String content = object.has("content") ? object.getString("content") : "";
                String messageId = object.has("messageId") ? object.getString("messageId") : "";
                String messageUid = object.has("messageUid") ? object.getString("messageUid") : "";
                Map<String, String> map = new HashMap<>(5, 1.0f);
                map.put("sender", sender);
                map.put("content", content);
                map.put("messageId", messageId);
                map.put("messageUid", messageUid);
                OneMTSDKUnityBridge.nativeCallbackUnity(2315, map);
            } catch (JSONException e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onParseMsgContent(JSONObject object) {
            try {
                String content = object.has("content") ? object.getString("content") : "";
                // The value read from "messageUid" is sent under the key "messageId". Unlike
                // onParseMsgContentV2, neither "sender" nor the object's own "messageId" field is
                // forwarded.
                String messageId = object.has("messageUid") ? object.getString("messageUid") : "";
                Map<String, String> map = new HashMap<>(2);
                map.put("content", content);
                map.put("messageId", messageId);
                OneMTSDKUnityBridge.nativeCallbackUnity(1300, map);
            } catch (JSONException e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onPortraitClick(JSONObject object) {
            try {
                // A missing gameUid or serverId is sent as an empty string rather than omitted.
                String gameUid = object.has("gameUid") ? object.getString("gameUid") : "";
                String serverId = object.has("serverId") ? object.getString("serverId") : "";
                HashMap<String, String> result = new HashMap<>(2, 1f);
                result.put("gameUid", gameUid);
                result.put("serverId", serverId);
                OneMTSDKUnityBridge.nativeCallbackUnity(1304, result);
            } catch (JSONException e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onMessageItemClickV2(JSONObject object) {
            try {
                // Reads the same three fields as onMessageItemClick; the two handlers differ only
                // in the id they forward under.
                String content = object.has("content") ? object.getString("content") : "";
                String messageUid = object.has("messageUid") ? object.getString("messageUid") : "";
                String messageId = object.has("messageId") ? object.getString("messageId") : "";
                HashMap<String, String> result = new HashMap<>(4, 1f);
                //消息内容
                result.put("content", content);
                //消息id
                result.put("messageId", messageId);
                result.put("messageUid", messageUid);
                OneMTSDKUnityBridge.nativeCallbackUnity(2316, result);
            } catch (JSONException e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onMessageItemClick(JSONObject object) {
            try {
                String content = object.has("content") ? object.getString("content") : "";
                String messageUid = object.has("messageUid") ? object.getString("messageUid") : "";
                String messageId = object.has("messageId") ? object.getString("messageId") : "";
                HashMap<String, String> result = new HashMap<>(1);
                result.put("content", content);
                result.put("messageId", messageId);
                result.put("messageUid", messageUid);
                // All three keys are sent even though the map was sized for one; HashMap grows as
                // entries are added.
                OneMTSDKUnityBridge.nativeCallbackUnity(1301, result);
            } catch (JSONException e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onUIChanged(boolean uiVisible) {
            // The value is a Boolean, so this map is typed String to Object rather than String to
            // String.
            HashMap<String, Object> result = new HashMap<>(1);
            result.put("visible", uiVisible);
            OneMTSDKUnityBridge.nativeCallbackUnity(1306, result);
        }

        @Override
        public void onConversationSwitched(JSONObject object) {
            try {
                String targetId = object.has("targetId") ? object.getString("targetId") : "";
                // conversationType is -1 when the key is absent. For example, {"targetId":"t1"}
                // forwards targetId "t1" with conversationType -1, and a non-integer value throws
                // and drops the event.
                int conversationType = object.has("conversationType") ? object.getInt("conversationType") : -1;
                HashMap<String, Object> result = new HashMap<>(4);
                result.put("targetId", targetId);
                result.put("conversationType", conversationType);
                OneMTSDKUnityBridge.nativeCallbackUnity(2307, result);
            } catch (JSONException e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onConversationAdded(JSONObject object) {
            try {
                // Same extraction and -1 default as onConversationSwitched, under its own id.
                String targetId = object.has("targetId") ? object.getString("targetId") : "";
                int conversationType = object.has("conversationType") ? object.getInt("conversationType") : -1;
                HashMap<String, Object> result = new HashMap<>(4);
                result.put("targetId", targetId);
                result.put("conversationType", conversationType);
                OneMTSDKUnityBridge.nativeCallbackUnity(2311, result);
            } catch (JSONException e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onConversationRemoved(JSONObject object) {
            try {
                // Same extraction as the switched and added handlers, under the removal id.
                String targetId = object.has("targetId") ? object.getString("targetId") : "";
                int conversationType = object.has("conversationType") ? object.getInt("conversationType") : -1;
                HashMap<String, Object> result = new HashMap<>(4);
                result.put("targetId", targetId);
                result.put("conversationType", conversationType);
                OneMTSDKUnityBridge.nativeCallbackUnity(2312, result);
            } catch (JSONException e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }

        @Override
        public void onPrepared() {
            // The map is empty; the receiver gets only the id.
            HashMap<String, Object> result = new HashMap<>(1, 1);
            OneMTSDKUnityBridge.nativeCallbackUnity(2317, result);
        }

        @Override
        public void onUnreadCountChange(JSONObject jsonObject) {

        }
    };

    /**
     * Shared by u3d_registerSendMessageListener and u3d_unRegisterSendMessageListener. Because it
     * is one static instance, unregister hands the SDK the same object that register added. The
     * payload is flattened the same way as in onLatestMessages.
     */
    private static OnSendMessageCallback onSendMessageCallback = jsonObject -> {
        try {
            Map<String, String> map = GsonUtil.parseToMap(jsonObject.toString());
            OneMTSDKUnityBridge.nativeCallbackUnity(2310, map);
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    };

    /**
     * Registration failures are logged, and the caller always gets null.
     */
    Object u3d_registerSendMessageListener() {
        try {
            OneMTIMSDK.registerSendMessageCallback(onSendMessageCallback);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_unRegisterSendMessageListener() {
        try {
            OneMTIMSDK.unRegisterSendMessageCallback(onSendMessageCallback);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_getLatestMessages(JSONObject data) {
        try {
            int count = data.getInt("count");
            // Only exactly zero is rejected; a negative count is passed through to the SDK.
            if (count == 0) {
                return null;
            }
            // A missing "count", "targetId" or "conversationType" throws JSONException, which the
            // Throwable catch logs, and no request is made.
            String targetId = data.getString("targetId");
            if (targetId == null || targetId.isEmpty()) {
                return null;
            }
            int conversationType = data.getInt("conversationType");
            OneMTIMSDK.getLatestMessages(targetId, conversationType, count);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_setTempAddress(JSONObject data) {
        try {
            // A missing key throws and is logged. An empty address returns early without touching
            // the SDK.
            String address = data.getString("address");
            if (address.isEmpty()) {
                return null;
            }
            OneMTIMSDK.setTempAddress(address);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_getConversationList(JSONObject data) {
        try {
            // Replies before returning: the list is fetched and pushed to the caller-chosen
            // callback id. Only JSONException is caught, for example when "callback" is missing.
            int callbackId = data.getInt("callback");
            JSONArray array = OneMTIMSDK.getConversationList();
            HashMap<String, String> result = new HashMap<>(2);
            // A null list is reported as the string "[]", so the receiver always gets a JSON array
            // text under "conversations".
            result.put("conversations", array == null ? "[]" : array.toString());
            IMLogUtil.xlogD("callback:" + callbackId);
            OneMTSDKUnityBridge.nativeCallbackUnity(callbackId, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    Object u3d_setCurConversation(JSONObject data) {
        try {
            String targetId = data.getString("targetId");
            // "type" is read before the emptiness check, so a missing "type" throws even when
            // targetId is empty.
            int conversationType = data.getInt("type");
            if (targetId.isEmpty()) {
                return null;
            }
            // The type is shifted down by one before reaching the SDK: a type of 2 arrives as 1.
            // u3d_sendShareMessage applies the same shift.
            OneMTIMSDK.setCurConversation(targetId, conversationType - 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    Object u3d_setSupportPreviewPrivate(JSONObject data) {
        try {
            // A missing or non-boolean "isSupport" throws, and its stack trace is printed.
            boolean isSupport = data.getBoolean("isSupport");
            OneMTIMSDK.setSupportPreviewPrivate(isSupport);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    Object u3d_setNeedCurConversationUnread(JSONObject data) {
        try {
            boolean isNeed = data.getBoolean("isNeed");
            OneMTIMSDK.setNeedCurConversationUnread(isNeed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    Object u3d_initIMSDK() {
        try {
            // Starts the SDK with the application and the static callback, so event forwarding
            // begins through this init. Completion sends an empty map to id 2308. Failure sends
            // the SDK's code and message to 2309 under "code" and "errmsg".
            OneMTIMSDK.initIM(IxriZaCore.getApplication(), new OneMTIMSDK.IIMInitCallback() {
                @Override
                public void onComplete() {
                    IMLogUtil.xlogD("unity_init:onComplete");
                    OneMTSDKUnityBridge.nativeCallbackUnity(2308, new HashMap<>(1));
                }

                @Override
                public void onFailure(String code, String message) {
                    IMLogUtil.xlogD("unity_init:onFailure");
                    Map<String, String> result = new HashMap<>(1);
                    result.put("code", code);
                    result.put("errmsg", message);
                    OneMTSDKUnityBridge.nativeCallbackUnity(2309, result);
                }
            }, callback);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_startChat(JSONObject data) {
        try {
            // When true, the existing UI is restored directly in this call. When false, a fresh
            // startIM with an empty Bundle is queued through postInMain. In that branch the try
            // covers only the queuing, so an error inside startIM is not caught here.
            boolean animated = data.getBoolean("animated");
            if (animated) {
                OneMTIMSDK.restoreUI((FragmentActivity) IxriZaCore.getGameActivity());
            } else {
                CommonUtil.postInMain(this, () -> {
                    OneMTIMSDK.startIM((FragmentActivity) IxriZaCore.getGameActivity(), new Bundle());
                });
            }
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }

        return null;
    }

    Object u3d_hideChat(JSONObject data) {
        try {
            // Identical to u3d_hideChatUIWithAnimated; the data argument is not read.
            OneMTIMSDK.hideUI((FragmentActivity) IxriZaCore.getGameActivity());
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_hideChatUIWithAnimated(JSONObject data) {
        try {
            OneMTIMSDK.hideUI((FragmentActivity) IxriZaCore.getGameActivity());
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_startChatUI() {
        try {
            // Same queued startIM as the non-animated branch of u3d_startChat; the surrounding try
            // covers only the posting.
            CommonUtil.postInMain(this, () -> {
                OneMTIMSDK.startIM((FragmentActivity) IxriZaCore.getGameActivity(), new Bundle());
            });
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_startChatUIWithAnimated(JSONObject data) {
        try {
            // Calls restoreUI directly, as the animated branch of u3d_startChat does.
            OneMTIMSDK.restoreUI((FragmentActivity) IxriZaCore.getGameActivity());
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_startDetailChatUI(JSONObject data) {
        try {
            // A missing type defaults to 0 and is passed to startDetailIM as the string "0". A
            // missing targetId defaults to an empty string, and the third argument is always null.
            int type = data.has("type") ? data.getInt("type") : 0;
            String targetId = data.has("targetId") ? data.getString("targetId") : "";
            OneMTIMSDK.startDetailIM(String.valueOf(type),targetId,null);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_destroyChatUI() {
        // Here the try sits inside the queued task, so a closeUI failure is logged when the task
        // runs, after this method has returned null.
        CommonUtil.postInMain(this, () -> {
            try {
                OneMTIMSDK.closeUI((FragmentActivity) IxriZaCore.getGameActivity());
            } catch (Throwable e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        });

        return null;
    }

    Object u3d_offline() {
        try {
            // Called directly rather than queued, with the current game activity cast to
            // FragmentActivity.
            OneMTIMSDK.offline((FragmentActivity) IxriZaCore.getGameActivity());
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_shareChatUI(JSONObject data) {
        // Integer callback, String conversations
        // NativeCallback(Integer callbackId, Map result)

        CommonUtil.postInMain(this, () -> {
            try {
                // Defaults to -1 when absent, and that value is still used as the reply id when a
                // share target is picked.
                int callbackId = data.has("callback") ? data.getInt("callback") : -1;
                String conversations = data.has("conversations") ? data.getString("conversations") : "";
                FragmentActivity activity = (FragmentActivity) IxriZaCore.getGameActivity();
                Bundle bundle = new Bundle();
                // The stub's parameter holds a JSON string, not a bare id. For example,
                // {"targetId":"t1","type":2} is forwarded as targetId "t1" with conversationType
                // 2, with no shift by one. A malformed string is logged and nothing is sent.
                IShareMessageCallBack.Stub callback = new IShareMessageCallBack.Stub() {
                    @Override
                    public void gameUid(String targetId) throws RemoteException {
                        IMLogUtil.e("OneMTIM_SHARE_CALLBACK", "gameUid=" + targetId);
                        try {
                            JSONObject object = new JSONObject(targetId);
                            Map<String, Object> map = new HashMap<>(3, 1);
                            map.put("targetId", object.getString("targetId"));
                            map.put("conversationType", object.getInt("type"));
                            OneMTSDKUnityBridge.nativeCallbackUnity(callbackId, map);
                        } catch (Exception e) {
                            LogUtil.e(Log.getStackTraceString(e));
                        }
                    }
                };
                // The stub is wrapped in the parcelable CallBack so it can travel in the Bundle
                // under "callback". The conversations string is passed on unchanged.
                bundle.putParcelable("callback", new CallBack(callback));
                bundle.putString("conversations", conversations);
                IMIntentUtil.startShareSelectListFragment(activity, bundle);
            } catch (Throwable e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        });
        return null;
    }

    Object u3d_parsedMessageContent(JSONObject data) {
        try {
            String messageId = data.has("messageId") ? data.getString("messageId") : "";
            String showContent = data.has("showContent") ? data.getString("showContent") : "";
            // status defaults to 0 when absent; it is forwarded as is and not validated.
            int status = data.has("status") ? data.getInt("status") : 0;

            if (TextUtils.isEmpty(messageId)) {
                IMLogUtil.e("OneMTIM", "messageId is empty");
                return null;
            }

            if (TextUtils.isEmpty(showContent)) {
                IMLogUtil.e("OneMTIM", "showContent is empty");
                return null;
            }

            String targetId;
            // -1 marks "not found": numericMessageId stays -1 on the underscore path, and a
            // messageUid still -1 fails the check below.
            long numericMessageId = -1;
            long messageUid = -1;

            // A messageId holding "_" is read as "targetId_messageUid" split at the last
            // underscore, so the target part may itself contain underscores: "a_b_42" gives
            // targetId "a_b" and messageUid 42, while numericMessageId stays -1. A non-numeric tail
            // throws NumberFormatException, which is logged and nothing is forwarded.
            if (messageId.contains("_")) {
                // messageId carries "targetId_messageUid"
                int separatorIndex = messageId.lastIndexOf("_");
                targetId = messageId.substring(0, separatorIndex);
                messageUid = Long.parseLong(messageId.substring(separatorIndex + 1));
            } else {
                // Plain-id path: targetId and messageUid come from their own fields, and messageId
                // itself must parse as a long. For example, messageId "42" with targetId "t" and
                // messageUid 7 calls the SDK with ("t", 42, 7, ...). A non-numeric id throws and
                // is logged.
                targetId = data.has("targetId") ? data.getString("targetId") : "";
                messageUid = data.has("messageUid") ? data.getLong("messageUid") : -1;
                numericMessageId = Long.parseLong(messageId);
            }

            // Both paths meet here. For example, "_42" yields an empty targetId and is rejected,
            // and a plain id without a "messageUid" field leaves -1 and is rejected.
            if (TextUtils.isEmpty(targetId) || messageUid < 0) {
                IMLogUtil.e("OneMTIM", "targetId is empty | messageUid < 0");
                return null;
            }

            OneMTIMSDK.parseMsgContentCallBack(targetId, numericMessageId, messageUid, showContent, status);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_setShowExpandSwitch(JSONObject data) {
        try {
            // A missing "isShow" throws, is logged, and leaves the switch unchanged.
            OneMTIMSDK.setShowExpandSwitch(data.getBoolean("isShow"));
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_setAlpha(JSONObject data) {
        try {
        	// JSON numbers are read as double and narrowed to float before reaching the SDK.
        	float alpha = (float) data.getDouble("alpha");

            OneMTIMSDK.setAlpha(alpha);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_setBlurRadius(JSONObject data) {
        try {
        	float radius = (float) data.getDouble("radius");

            // Narrowed from double the same way as in u3d_setAlpha; nothing else is checked before
            // setBlurRadius.
            OneMTIMSDK.setBlurRadius(radius);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_setShowBlackSwitch(JSONObject data) {
        try {
            // Same pattern as u3d_setShowExpandSwitch, for the black-list switch.
            OneMTIMSDK.setShowBlackSwitch(data.getBoolean("isShow"));
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_setMarqueeConfig(JSONObject data) {
        try {
            // JSON keys map to differently named parameters: repeatCount to duplicateTimes,
            // originY to originLocationRatio, displayInterval to showLatency and
            // dismissTimeInterval to remainTime. All five are read before posting, so a missing
            // field throws here and nothing is scheduled.
            float speed = (float)data.getDouble("speed");
            int duplicateTimes = data.getInt("repeatCount");
            float originLocationRatio = (float)data.getDouble("originY");
            float showLatency = (float)data.getDouble("displayInterval");
            float remainTime = (float)data.getDouble("dismissTimeInterval");

            // The config is applied later by the queued task, against whatever game activity is
            // current when it runs.
            CommonUtil.postInMain(this, () -> {
                IxriZaMarquee.setMarqueeConfig((FragmentActivity) IxriZaCore.getGameActivity(),
                        speed, duplicateTimes,originLocationRatio
                        ,showLatency,remainTime);
            });
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }

        return null;
    }

    Object u3d_addMarqueeMessages(JSONObject data) {
        try {
            JSONArray array = data.getJSONArray("messages");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Each element is cast to String. A non-string element throws ClassCastException,
                // which is caught. Because the list reaches the marquee only after the loop, no
                // messages from that call are added.
                list.add((String) array.get(i));
            }
            IxriZaMarquee.addMarqueeMessages(list);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_hiddenMarquee() {
        // No try here, so any exception from the marquee reaches the caller.
        IxriZaMarquee.hideMarquee();
        return null;
    }

    Object u3d_showMarquee() {
        // Like u3d_hiddenMarquee, this calls the marquee directly without a catch.
        IxriZaMarquee.showMarquee();
        return null;
    }

    Object u3d_clearMarquee() {
        // Clears queued marquee messages; exceptions are not caught here either.
        IxriZaMarquee.clearMarqueeMessages();
        return null;
    }

    Object u3d_showAppStyleToast(JSONObject data) {
        try {
            String content = data.has("content") ? data.getString("content") : "";

            // A missing or empty content shows nothing and sends no reply.
            if (!TextUtils.isEmpty(content)) {
                OneMTIMSDK.showToast(content);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    Object u3d_sendShareMessage(JSONObject data) {

        try {
            // "callback" is required. If it is missing, the exception is printed and no reply is
            // sent, since there is no id to reply to. The checks then run in order targetId,
            // conversationType, shareType, and the first failure replies with result "0" and
            // stops.
            int callback = data.getInt("callback");
            String targetId = data.has("targetId") ? data.getString("targetId") : "";

            if (TextUtils.isEmpty(targetId)) {
                response(callback, false, "", "targetId is empty");
                return null;
            }

            int conversationType = data.has("conversationType") ? data.getInt("conversationType") : -1;

            // Only the -1 default counts as missing; any other value, including 0, passes and is
            // shifted down by one below.
            if (conversationType == -1) {
                response(callback, false, "", "conversationType is empty");
                return null;
            }

            int shareType = data.has("shareType") ? data.getInt("shareType") : -1;

            if (shareType == -1) {
                response(callback, false, "", "shareType is empty");
                return null;
            }

            // Content defaults to the empty JSON object text "{}".
            String content = data.has("content") ? data.getString("content") : "{}";

            // Success replies result "1" with an empty code and msg. Failure replies result "0"
            // with the SDK's code turned into a string and msg "send failed".
            IMSendMessageCallback sendMessageCallback = new IMSendMessageCallback() {
                @Override
                public void onSuccess() {
                    response(callback, true, "", "");
                }

                @Override
                public void onFail(int code) {
                    response(callback, false, String.valueOf(code), "send failed");
                }
            };

            // The type is sent one lower, so conversationType 2 reaches the SDK as 1, the same
            // shift as in u3d_setCurConversation.
            OneMTIMSDK.sendShareMessage(targetId, conversationType - 1, shareType, content, sendMessageCallback);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Common reply shape for u3d_sendShareMessage: "result" is "1" or "0", and "code" and "msg"
     * are strings, sent to the caller's id.
     */
    private void response(int callback, boolean isSuc, String errorCode, String msg) {
        Map<String, String> result = new HashMap<>(5);
        result.put("result", isSuc ? "1" : "0");
        result.put("code", String.valueOf(errorCode));
        result.put("msg", msg);
        OneMTSDKUnityBridge.nativeCallbackUnity(callback, result);
    }


    Object u3d_setGameAssistantConversations(JSONObject data) {
        try {
            String gameAssistantInfos = data.has("gameAssistantInfos") ? data.getString("gameAssistantInfos") : "{}";
            // The string is mapped by GsonUtil onto a GameAssistantInfo array. A parse failure is
            // logged and nothing is set on the SDK.
            GameAssistantInfo[] infos = GsonUtil.fromJsonStr(gameAssistantInfos, GameAssistantInfo[].class);
            OneMTIMSDK.setGameAssistantConversations(infos);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_setGameAssistantConfig(JSONObject data) {
        try {
            String icon = data.has("icon") ? data.getString("icon") : "";
            String label = data.has("label") ? data.getString("label") : "";
            int callback = data.has("callback") ? data.getInt("callback") : -1;
            // The callback id travels inside the config, but the click handler below reads its
            // reply id from each click's own data rather than capturing this value.
            OneMTIMSDK.setGameAssistantConfig(new GameAssistantConfig(icon, label, callback));
            // Installs a click handler on the CallGameProxy singleton each time the config is set.
            // The handler's parameter shadows this method's data argument.
            CallGameProxy.getInstance().setGameAssistantClickCallback(new OnGameAssistantClickCallback() {

                @Override
                public void onClick(JSONObject data) {
                    try {
                        // A click whose data lacks "callback" throws, its stack trace is printed,
                        // and nothing is sent. A missing "params" is sent as an empty string.
                        int callbackId = data.getInt("callback");
                        String params = data.has("params") ? data.getString("params") : "";

                        Map<String, String> result = new HashMap<>(2, 1);
                        result.put("params", params);
                        OneMTSDKUnityBridge.nativeCallbackUnity(callbackId, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_getMuteStatus() {
        // Returns the SDK's value as is, with no catch around the call.
        return OneMTIMSDK.getMuteStatus();
    }

    Object u3d_addFriend(JSONObject data) {
        try {
            // One map is shared by the early reply and both async outcomes. An empty userId sends
            // code -1 at once to callback, which is itself -1 when the key is absent.
            final Map<String, Object> result = new HashMap<>(3, 1);
            String userId = data.has("userId") ? data.getString("userId") : "";
            final int callback = data.has("callback") ? data.getInt("callback") : -1;

            if (TextUtils.isEmpty(userId)) {
                result.put("code", -1);
                OneMTSDKUnityBridge.nativeCallbackUnity(callback, result);
                return null;
            }

            // Success reports code 0; failure reports the SDK's own code in the same map.
            OneMTIMSDK.addFriend(userId, new GeneralCallback() {
                @Override
                public void onSuccess() {
                    result.put("code", 0);
                    OneMTSDKUnityBridge.nativeCallbackUnity(callback, result);
                }

                @Override
                public void onFail(int code) {
                    result.put("code", code);
                    OneMTSDKUnityBridge.nativeCallbackUnity(callback, result);
                }
            });
        } catch (Throwable e) {
            IMLogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_getFriendList() {
        // Returns a JSON array of ids. It is empty when the SDK returns null, and holds whatever
        // was added before any exception.
        JSONArray array = new JSONArray();
        try {
            List<String> list = OneMTIMSDK.getFriendList();
            IMLogUtil.d("u3d_getFriendList", list == null ? "[]" : list.toString());
            if (list != null) {
                for (String id : list) {
                    array.put(id);
                }
            }
        } catch (Exception e) {
            IMLogUtil.e(Log.getStackTraceString(e));
        }
        return array;
    }

    Object u3d_registerFriendsUpdatedCallback(JSONObject data) {
        try {
            int callback = data.has("callback") ? data.getInt("callback") : -1;
            // Only a positive id registers, so 0 or a missing key does nothing. The held listener
            // is unregistered first, so this instance keeps at most one friend listener
            // registered.
            if (callback > 0) {
                if (onFriendIdsChangedListener != null) {
                    OneMTIMSDK.unRegisterFriendListUpdatedCallback(onFriendIdsChangedListener);
                }
                onFriendIdsChangedListener = new OnFriendIdsChangedListenerImpl(callback);
                OneMTIMSDK.registerFriendListUpdatedCallback(onFriendIdsChangedListener);
            }
        } catch (Exception e) {
            IMLogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_unregisterFriendUpdatedCallback() {
        // Unregisters the held listener; the field keeps its reference afterwards.
        if (onFriendIdsChangedListener != null) {
            OneMTIMSDK.unRegisterFriendListUpdatedCallback(onFriendIdsChangedListener);
        }
        return null;
    }

    Object u3d_deleteFriend(JSONObject data) {

        try {
            final Map<String, Object> result = new HashMap<>(3, 1);
            String userId = data.has("userId") ? data.getString("userId") : "";
            // Same shape as u3d_addFriend: an empty userId gets code -1 immediately, success gets
            // 0, and failure gets the SDK's code.
            final int callback = data.has("callback") ? data.getInt("callback") : -1;

            if (TextUtils.isEmpty(userId)) {
                result.put("code", -1);
                OneMTSDKUnityBridge.nativeCallbackUnity(callback, result);
                return null;
            }

            OneMTIMSDK.deleteFriend(userId, new GeneralCallback() {
                @Override
                public void onSuccess() {
                    result.put("code", 0);
                    OneMTSDKUnityBridge.nativeCallbackUnity(callback, result);
                }

                @Override
                public void onFail(int code) {
                    result.put("code", code);
                    OneMTSDKUnityBridge.nativeCallbackUnity(callback, result);
                }
            });
        } catch (Throwable e) {
            IMLogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_isFriend(JSONObject data) {
        try {
            String userId = data.has("userId") ? data.getString("userId") : "";
            if (TextUtils.isEmpty(userId)) {
                // Returns -1 for an empty userId or any exception; otherwise it returns the SDK's
                // answer.
                return -1;
            }
            return OneMTIMSDK.isFriend(userId);

        } catch (Throwable e) {
            IMLogUtil.e(Log.getStackTraceString(e));
        }
        return -1;
    }

    Object u3d_setFriendAndGroupEnabled(JSONObject data) {
        // The "isEnabled" flag is read inside the queued task, so a missing key is logged only
        // when the task runs.
        CommonUtil.postInMain(this, new Runnable() {
            @Override
            public void run() {
                try {
                    boolean enabled = data.getBoolean("isEnabled");
                    ImChatConfig.setIsFriendAndGroupSupported(enabled);
                } catch (Throwable e) {
                    IMLogUtil.e(Log.getStackTraceString(e));
                }
            }
        });

        return null;
    }

    Object u3d_getFriendAndGroupEnabled() {
        // True only when both the group-chat flag and the friend-support flag in ImChatConfig are
        // on.
        return ImChatConfig.isGroupChatOpen() && ImChatConfig.isIsFriendSupported();
    }

    Object u3d_getBlacklist(JSONObject data) {
        // Built the same way as u3d_getFriendList; the data argument is not read.
        JSONArray array = new JSONArray();
        try {
            List<String> list = OneMTIMSDK.getBlackList();
            IMLogUtil.d("u3d_getBlacklist", list == null ? "[]" : list.toString());
            if (list != null) {
                for (String id : list) {
                    array.put(id);
                }
            }
        } catch (Exception e) {
            IMLogUtil.e(Log.getStackTraceString(e));
        }
        return array;
    }

    Object u3d_setOrCancelBlacklist(JSONObject data) {
        try {
            String userId = data.has("userId") ? data.getString("userId") : "";
            // isBlacklisted defaults to false, and userId is passed on even when empty. Each
            // outcome builds its own map and replies to callbackCode, which is -1 when absent.
            boolean isBlack = data.has("isBlacklisted") ? data.getBoolean("isBlacklisted") : false;
            final int callbackCode = data.has("callback") ? data.getInt("callback") : -1;

            OneMTIMSDK.setOrCancelBlacklist(userId, isBlack, new GeneralCallback() {
                @Override
                public void onSuccess() {
                    Map<String, Object> result = new HashMap<>(3, 1);
                    result.put("code", 0);
                    OneMTSDKUnityBridge.nativeCallbackUnity(callbackCode, result);
                }

                @Override
                public void onFail(int code) {
                    Map<String, Object> result = new HashMap<>(3, 1);
                    result.put("code", code);
                    OneMTSDKUnityBridge.nativeCallbackUnity(callbackCode, result);
                }
            });

        } catch (Exception e) {
            IMLogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_registerBlacklistUpdatedCallback(JSONObject data) {
        try {
            int callbackCode = data.has("callback") ? data.getInt("callback") : -1;

            // Same rules as u3d_registerFriendsUpdatedCallback: only a positive id registers, and
            // it replaces any blacklist listener held by this instance.
            if (callbackCode > 0) {
                if (onBlackListChangedListener != null) {
                    OneMTIMSDK.unRegisterBlacklistUpdatedCallback(onBlackListChangedListener);
                }
                onBlackListChangedListener = new OnBlackListChangedListenerImpl(callbackCode);
                OneMTIMSDK.registerBlacklistUpdatedCallback(onBlackListChangedListener);
            }
        } catch (Exception e) {
            IMLogUtil.e(Log.getStackTraceString(e));
        }
        return null;
    }

    Object u3d_unRegisterBlacklistUpdatedCallback(JSONObject data) {
        // Unregisters the held blacklist listener; the field is left unchanged.
        if (onBlackListChangedListener != null) {
            OneMTIMSDK.unRegisterBlacklistUpdatedCallback(onBlackListChangedListener);
        }
        return null;
    }

    Object u3d_getResourceRootPath(JSONObject data) {
        try {
            // "resourceType" is required. A missing or non-integer value prints the stack trace
            // and returns null.
            int type = data.getInt("resourceType");
            return OneMTIMSDK.getResourceType(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Bound to one reply id for its lifetime. On each change it ignores the list it is given and
     * sends a fresh OneMTIMSDK.getFriendList result under "friendList".
     */
    private static class OnFriendIdsChangedListenerImpl implements FriendsListeners.OnFriendIdsChangedListener {
        private int callbackCode;

        public OnFriendIdsChangedListenerImpl(int callbackCode) {
            this.callbackCode = callbackCode;
        }

        @Override
        public void onFriendIdsChanged(List<String> friendList) {
            Map<String, Object> result = new HashMap<>(2, 1);
            result.put("friendList", OneMTIMSDK.getFriendList());
            OneMTSDKUnityBridge.nativeCallbackUnity(callbackCode, result);
        }
    }

    /**
     * Blacklist counterpart: on each change it sends a freshly fetched OneMTIMSDK.getBlackList
     * result under "blackList" to its fixed id.
     */
    private static class OnBlackListChangedListenerImpl implements FriendsListeners.OnBlackListChangedListener {
        private int callbackCode;

        public OnBlackListChangedListenerImpl(int callbackCode) {
            this.callbackCode = callbackCode;
        }

        @Override
        public void onBlackListChanged(List<String> blackIds) {
            Map<String, Object> result = new HashMap<>(2, 1);
            result.put("blackList", OneMTIMSDK.getBlackList());
            OneMTSDKUnityBridge.nativeCallbackUnity(callbackCode, result);
        }
    }

}
