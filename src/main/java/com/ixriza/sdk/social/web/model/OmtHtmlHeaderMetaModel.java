package com.ixriza.sdk.social.web.model;

/**
 * 页面 ixriza-sdk-field 元数据中的 header 开关
 */
public class OmtHtmlHeaderMetaModel {
    private String withHeader;

    public boolean isWithHeader() {
        return "true".equals(withHeader);
    }
}
