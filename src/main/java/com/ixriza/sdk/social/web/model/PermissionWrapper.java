package com.ixriza.sdk.social.web.model;

public class PermissionWrapper {
    private String requestMsg;
    private String deniedMsg;
    private String[] permissions;

    public String getRequestMsg() {
        return requestMsg;
    }

    public String getDeniedMsg() {
        return deniedMsg;
    }

    public boolean isPermissionsEmpty() {
        return permissions == null || permissions.length == 0;
    }

    public String[] getPermissions() {
        return permissions;
    }
}
