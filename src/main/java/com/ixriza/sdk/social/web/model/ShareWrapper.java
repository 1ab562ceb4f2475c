package com.ixriza.sdk.social.web.model;

import com.ixriza.sdk.callback.share.bean.ShareInfo;

/**
 * 页面的分享请求：链接、平台类型与文案
 */
public class ShareWrapper {
    private String url;
    private int type;
    private String title;
    private String content;
    private String imageUrl;

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }

    public ShareInfo toShareInfo() {
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.setShareType(ShareInfo.SHARE_TYPE_LINK);
        shareInfo.setUrl(url);
        shareInfo.setTitle(title);
        shareInfo.setContent(content);
        shareInfo.setImageUrl(imageUrl);
        return shareInfo;
    }
}
