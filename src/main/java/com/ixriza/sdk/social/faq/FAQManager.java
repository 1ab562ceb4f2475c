/*
 * Decides whether the customer service entry is shown, reading the isShowAid flag from the server
 * config JSON each time it is called.
 */
package com.ixriza.sdk.social.faq;

import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.core.util.GsonUtil;

import java.util.Map;

/**
 * 客服 FAQ 的开关，来自服务端配置
 */
public class FAQManager {
    private static final FAQManager INSTANCE = new FAQManager();

    public static FAQManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return 服务端配置 isShowAid 为 true 时显示客服入口
     */
    public boolean IsShowAid() {
        Map<String, Object> config = GsonUtil.parseToMapWithTypeToken(ServerConfigManager.getInstance().getServerConfigJsonStr());
        // Only a JSON boolean true passes; the string "true", a missing key or a config that
        // cannot be parsed all give false.
        return config != null && Boolean.TRUE.equals(config.get("isShowAid"));
    }
}
