package com.ixriza.sdk.social.web.model;

/**
 * 一次页面加载的耗时：WebView 准备的起止、原生加载的起止（毫秒）与结果（0 失败，1 成功）
 */
public class H5TraceEntity {
    private final long webviewStart;
    private final long webviewEnd;
    private final long nativeStart;
    private final long nativeEnd;
    private final int result;

    public H5TraceEntity(long webviewStart, long webviewEnd, long nativeStart, long nativeEnd, int result) {
        this.webviewStart = webviewStart;
        this.webviewEnd = webviewEnd;
        this.nativeStart = nativeStart;
        this.nativeEnd = nativeEnd;
        this.result = result;
    }
}
