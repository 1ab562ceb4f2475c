package com.ixriza.sdk.social.web.model;

/**
 * 页面加载中出错的资源
 */
public class H5LoadResourceErrorEntity {
    private final int code;
    private final String url;

    public H5LoadResourceErrorEntity(int code, String url) {
        this.code = code;
        this.url = url;
    }
}
