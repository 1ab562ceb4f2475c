package com.ixriza.sdk.social.web.model;

public class ImageWrapper {
    private String uri;

    public String getUri() {
        return uri;
    }
}
