package com.ixriza.sdk.social.web.model;

public class LinkWrapper {
    private String link;

    public String getLink() {
        return link;
    }
}
