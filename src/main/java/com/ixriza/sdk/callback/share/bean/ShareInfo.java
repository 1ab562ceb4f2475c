/*
 * A plain mutable holder for share content, with one getter and setter per field and no checks.
 * Every field starts as null, and shareType starts at 0, which matches neither share type
 * constant.
 */
package com.ixriza.sdk.callback.share.bean;

import android.graphics.Bitmap;

/**
 * 分享内容。shareType 1 为链接，2 为图片
 */
public class ShareInfo {
    public static final int SHARE_TYPE_LINK = 1;
    public static final int SHARE_TYPE_PHOTO = 2;

    /**
     * Never checked against SHARE_TYPE_LINK or SHARE_TYPE_PHOTO, so any int is stored.
     */
    private int shareType;
    private String imageUrl;
    private String title;
    private String content;
    private String url;
    private String shareBusinessName;
    /**
     * An image may be given as a URL, a local file path or a Bitmap, and nothing here decides
     * which one wins when several are set.
     */
    private String imageAbsolutePath;
    /**
     * Held by reference, so the bitmap stays in memory for as long as this object is reachable.
     */
    private Bitmap imageBitmap;

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getShareBusinessName() {
        return shareBusinessName;
    }

    public void setShareBusinessName(String shareBusinessName) {
        this.shareBusinessName = shareBusinessName;
    }

    public String getImageAbsolutePath() {
        return imageAbsolutePath;
    }

    public void setImageAbsolutePath(String imageAbsolutePath) {
        this.imageAbsolutePath = imageAbsolutePath;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }
}
