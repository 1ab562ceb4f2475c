package com.ixriza.sdk.social.web.model;

public class EncryptWrapper {
    private String encryedString;
    private String orignalString;

    public String getEncryedString() {
        return encryedString;
    }

    public String getOrignalString() {
        return orignalString;
    }
}
