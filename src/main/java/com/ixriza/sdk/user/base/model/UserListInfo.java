/*
 * One entry of the saved-account list, stored under the same JSON keys AccountInfo uses. It can be
 * read back from the stored list or cut down from a full AccountInfo.
 */
package com.ixriza.sdk.user.base.model;

import com.google.gson.annotations.SerializedName;

/**
 * 本机登录过的邮箱/手机账号列表中的一项
 */
public class UserListInfo {
    @SerializedName("userid")
    private String userid;
    @SerializedName("name")
    private String name;
    @SerializedName("mobile")
    private String mobile;
    @SerializedName("areacode")
    private String areaCode;
    @SerializedName("encryptmobile")
    private String encryptMobile;
    @SerializedName("regioncode")
    private String regionCode;

    /**
     * Leaves every field null; it is the constructor a reflective parser uses to build entries
     * from JSON.
     */
    public UserListInfo() {
    }

    /**
     * Copies only the six identity and mobile fields, so email, session and third-party bindings
     * are dropped; a null accountInfo throws NullPointerException at the first getter.
     */
    public UserListInfo(AccountInfo accountInfo) {
        userid = accountInfo.getUserId();
        name = accountInfo.getName();
        mobile = accountInfo.getMobile();
        areaCode = accountInfo.getAreaCode();
        encryptMobile = accountInfo.getEncryptMobile();
        regionCode = accountInfo.getRegionCode();
    }

    public String getUserid() {
        return userid;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getEncryptMobile() {
        return encryptMobile;
    }

    public String getRegionCode() {
        return regionCode;
    }
}
