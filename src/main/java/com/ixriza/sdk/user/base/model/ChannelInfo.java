/*
 * Holds a user's channel binding as three strings that Gson maps to and from JSON using the
 * SerializedName keys. parseChannelInfo turns a JSON string into an instance. On a parse failure
 * it reports the input and the stack trace through IxriZaLogger and returns null.
 * parseChannelInfoToJsonStr does the reverse.
 */
package com.ixriza.sdk.user.base.model;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.user.base.StringFog;

import java.util.HashMap;
import java.util.Map;

public final class ChannelInfo {

    /**
     * SerializedName fixes the JSON key, so renaming a Java field does not change the JSON that is
     * read or written.
     */
    @SerializedName("userId")
    private String userId;

    @SerializedName("channelCode")
    private String channelCode;

    @SerializedName("channelUser")
    private String channelUser;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    public String getChannelUser() {
        return channelUser;
    }

    public void setChannelUser(String channelUser) {
        this.channelUser = channelUser;
    }

    /**
     * Gson returns null for null or empty input without throwing, so callers get null in that case
     * as well as on failure; only malformed JSON reaches the catch.
     */
    public static ChannelInfo parseChannelInfo(String channelInfoJsonStr){
        try {
            Gson gson = new Gson();
            return gson.fromJson(channelInfoJsonStr, ChannelInfo.class);
        }catch (Exception e){
            try {
                // Empty input is not logged, and the inner try keeps a logging failure from
                // escaping, so the method still ends by returning null.
                if (!TextUtils.isEmpty(channelInfoJsonStr)) {
                    Map<String,String> extraInfoMap = new HashMap<>();
                    extraInfoMap.put(StringFog.decrypt(""), StringFog.decrypt(""));
                    extraInfoMap.put(StringFog.decrypt(""), channelInfoJsonStr);
                    extraInfoMap.put(StringFog.decrypt(""), Log.getStackTraceString(e));
                    IxriZaLogger.logInfo(StringFog.decrypt(""), extraInfoMap);
                }
            }catch (Throwable t) {
                LogUtil.e(Log.getStackTraceString(t));
            }
            return null;
        }
    }

    /**
     * A null argument yields the JSON text null rather than an exception.
     */
    public static String parseChannelInfoToJsonStr(ChannelInfo channelInfo) {
        Gson gson = new Gson();
        return gson.toJson(channelInfo);
    }

    @Override
    public String toString() {
        return StringFog.decrypt("")
                + userId + '\''
                + StringFog.decrypt("")
                + channelCode + '\''
                + StringFog.decrypt("")
                + channelUser + '\''
                + '}';
    }
}
