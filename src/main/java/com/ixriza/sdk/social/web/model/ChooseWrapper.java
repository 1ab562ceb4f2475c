package com.ixriza.sdk.social.web.model;

public class ChooseWrapper {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
