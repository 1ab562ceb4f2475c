package com.ixriza.sdk.social.web.model;

import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

/**
 * 上传图片：上传地址、本地图片（path 或多张的 paths）、最大宽高与随图片提交的参数（保留页面给出的原样）
 */
public class UploadWrapper {
    private String url;
    private String path;
    private List<String> paths;
    private int width;
    private int height;
    private Map<String, JsonElement> params;

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public List<String> getPaths() {
        return paths;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Map<String, JsonElement> getParams() {
        return params;
    }
}
