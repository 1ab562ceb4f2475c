package com.ixriza.sdk.social.web.model;

public class PackageWrapper {
    private String packageName;

    public String getPackageName() {
        return packageName;
    }
}
