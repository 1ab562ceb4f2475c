/*
 * Builds request signatures as an MD5 of the request text followed by the configured app key,
 * optionally hashed twice, and can store the result in a parameter map.
 */
package com.ixriza.sdk.component.daemon;

import android.content.Context;

import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.config.SDKConfigManager;

import java.util.Map;

/**
 * 请求签名：用游戏配置中的 appKey 对请求内容签名
 */
public class IxriZaDaemonUtil {
    public static final String SIGN_KEY = "sign";

    public static String getOriginAppKey() {
        SDKConfig.AppInfo appInfo = SDKConfigManager.getSDKConfig().appInfo;
        // Falls back to an empty key when the config has no app info or no key.
        return appInfo == null || appInfo.appKey == null ? "" : appInfo.appKey;
    }

    public static String signWithAppKey(String source) {
        // The key goes after the source, e.g. source "a=1" with key K hashes "a=1K".
        return EncryptUtil.md5(source + getOriginAppKey());
    }

    /**
     * 计算 source 的签名并写入 target 的 "sign"
     *
     * @return 签名
     */
    public static String httpSign(Context context, String source, boolean useNewAlgorithm, Map<String, Object> target) {
        // The new algorithm is md5(md5(source + appKey)); the old one is the single hash.
        String sign = useNewAlgorithm ? EncryptUtil.md5(signWithAppKey(source)) : signWithAppKey(source);
        if (target != null) {
            // Overwrites any existing "sign" entry.
            target.put(SIGN_KEY, sign);
        }
        return sign;
    }
}
