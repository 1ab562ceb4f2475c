/*
 * Builds the user profile from an AccountInfo. parse copies the type and id, picks a display name
 * and an auth id with fallbacks, and reads the original id from IxriZaIdentifier. It then adds one
 * IxriZaBindPlatform for each third-party account whose id is non-empty, always in the same order.
 * Any exception during this mapping is logged and a fresh empty instance is returned, so parse
 * never returns null, though the returned object's fields may be null.
 */
package com.ixriza.sdk.user.base.model;

import android.text.TextUtils;

import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.identifier.IxriZaIdentifier;
import com.ixriza.sdk.user.base.StringFog;
import com.ixriza.sdk.user.base.util.StringUtilsKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户信息
 */
public class IxriZaUserInfo {
    /**
     * These constants are computed by StringFog.decrypt when the class loads; parse does not
     * compare userType with them and copies whatever AccountInfo holds.
     */
    public static final String USER_TYPE_GUEST = StringFog.decrypt("");
    public static final String USER_TYPE_NORMAL = StringFog.decrypt("");
    public static final String USER_TYPE_CHANNEL = StringFog.decrypt("");

    private String userType;
    private String userId;
    private String userName;
    private String originalId;
    private String authId;
    /**
     * Set only by parse or the setter, so it stays null on a constructor-built instance, including
     * the fallback instances that parse returns.
     */
    private List<IxriZaBindPlatform> bindPlatforms;

    /**
     * Starts as an empty string while facebookUsername starts null; parse sets both to an empty
     * string when AccountInfo holds null for them.
     */
    private String facebookUserid = "";
    private String facebookUsername;

    public String getUserType() { return userType; }

    public void setUserType(String userType) { this.userType = userType; }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    /**
     * Holds the same Facebook id that parse also puts into a bindPlatforms entry; the setter is
     * not deprecated, and parse still fills the field through it.
     */
    @Deprecated
    public String getFacebookUserid() {
        return facebookUserid;
    }

    public void setFacebookUserid(String facebookUserid) {
        this.facebookUserid = facebookUserid;
    }

    @Deprecated
    public String getFacebookUsername() {
        return facebookUsername;
    }

    public void setFacebookUsername(String facebookUsername) {
        this.facebookUsername = facebookUsername;
    }

    public List<IxriZaBindPlatform> getBindPlatforms() {
        return bindPlatforms;
    }

    public void setBindPlatforms(List<IxriZaBindPlatform> bindPlatforms) {
        this.bindPlatforms = bindPlatforms;
    }

    /**
     * A null accountInfo gives an empty instance at once, without calling IxriZaIdentifier;
     * otherwise the identifier lookups run inline on every call.
     */
    public static IxriZaUserInfo parse(AccountInfo accountInfo) {
        if (accountInfo == null) {
            return new IxriZaUserInfo();
        }
        try {
            IxriZaUserInfo ixriZaUserInfo = new IxriZaUserInfo();
            ixriZaUserInfo.setUserType(accountInfo.getUserType());
            ixriZaUserInfo.setUserId(accountInfo.getUserId());
            // The name falls back to the mobile number when it is null or empty; for example, name
            // "" and mobile "555" gives userName "555", and a null mobile leaves userName null.
            if (TextUtils.isEmpty(accountInfo.getName())) {
                ixriZaUserInfo.setUserName(accountInfo.getMobile());
            } else {
                ixriZaUserInfo.setUserName(accountInfo.getName());
            }
            // The original id always comes from the device identifier and never from AccountInfo.
            ixriZaUserInfo.setOriginalId(IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdIdSync());
            // A non-empty session id takes priority; otherwise the auth id held by
            // IxriZaIdentifier is used.
            if (TextUtils.isEmpty(accountInfo.getSessionId())) {
                ixriZaUserInfo.setAuthId(IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getAuthIdSync());
            } else {
                ixriZaUserInfo.setAuthId(accountInfo.getSessionId());
            }

            // Null Facebook values become empty strings in these fields, while
            // addFacebookBindPlatform adds no entry at all when the id is empty.
            ixriZaUserInfo.setFacebookUserid(accountInfo.getFacebookId() == null ? "" : accountInfo.getFacebookId());
            ixriZaUserInfo.setFacebookUsername(accountInfo.getFacebookName() != null ? accountInfo.getFacebookName() : "");

            // The order of these calls sets the list order. For example, an account with only
            // Google and QQ ids gives two entries, with Google first. The list is empty, not null,
            // when no id is set.
            List<IxriZaBindPlatform> bindPlatformList = new ArrayList<>();
            addFacebookBindPlatform(accountInfo, bindPlatformList);
            addGoogleBindPlatform(accountInfo, bindPlatformList);
            addHuaWeiBindPlatform(accountInfo, bindPlatformList);
            addTwitterBindPlatform(accountInfo, bindPlatformList);
            addWechatBindPlatform(accountInfo, bindPlatformList);
            addQQBindPlatform(accountInfo, bindPlatformList);
            ixriZaUserInfo.setBindPlatforms(bindPlatformList);

            return ixriZaUserInfo;
        }catch (Exception e){
            IxriZaLogger.logError(e);
            return new IxriZaUserInfo();
        }
    }

    /**
     * Adds an entry with platform code 2 only when the Facebook id is non-empty; a null name or
     * avatar is stored as an empty string.
     */
    private static void addFacebookBindPlatform(AccountInfo accountInfo, List<IxriZaBindPlatform> bindPlatformList) {
        if (!TextUtils.isEmpty(accountInfo.getFacebookId())) {
            IxriZaBindPlatform bindPlatform = new IxriZaBindPlatform();
            bindPlatform.setPlatformCode(2);
            bindPlatform.setUserId(accountInfo.getFacebookId());
            bindPlatform.setUserName(StringUtilsKt.convertNullToEmpty(accountInfo.getFacebookName()));
            bindPlatform.setUserAvatar(StringUtilsKt.convertNullToEmpty(accountInfo.getFacebookAvatar()));
            bindPlatformList.add(bindPlatform);
        }
    }

    /**
     * Follows the same pattern as the Facebook helper, keyed on the Google id, with platform code
     * 10.
     */
    private static void addGoogleBindPlatform(AccountInfo accountInfo, List<IxriZaBindPlatform> bindPlatformList) {
        if (!TextUtils.isEmpty(accountInfo.getGoogleId())) {
            IxriZaBindPlatform bindPlatform = new IxriZaBindPlatform();
            bindPlatform.setPlatformCode(10);
            bindPlatform.setUserId(accountInfo.getGoogleId());
            bindPlatform.setUserName(StringUtilsKt.convertNullToEmpty(accountInfo.getGoogleName()));
            bindPlatform.setUserAvatar(StringUtilsKt.convertNullToEmpty(accountInfo.getGoogleAvatar()));
            bindPlatformList.add(bindPlatform);
        }
    }

    /**
     * Keyed on the HuaWei player id, with platform code 11; a null name or avatar becomes empty.
     */
    private static void addHuaWeiBindPlatform(AccountInfo accountInfo, List<IxriZaBindPlatform> bindPlatformList) {
        if (!TextUtils.isEmpty(accountInfo.getHuaWeiPlayerId())) {
            IxriZaBindPlatform bindPlatform = new IxriZaBindPlatform();
            bindPlatform.setPlatformCode(11);
            bindPlatform.setUserId(accountInfo.getHuaWeiPlayerId());
            bindPlatform.setUserName(StringUtilsKt.convertNullToEmpty(accountInfo.getHuaWeiName()));
            bindPlatform.setUserAvatar(StringUtilsKt.convertNullToEmpty(accountInfo.getHuaWeiAvatar()));
            bindPlatformList.add(bindPlatform);
        }
    }

    /**
     * Keyed on the Twitter id, with platform code 5; a null name or avatar becomes empty.
     */
    private static void addTwitterBindPlatform(AccountInfo accountInfo, List<IxriZaBindPlatform> bindPlatformList) {
        if (!TextUtils.isEmpty(accountInfo.getTwitterId())) {
            IxriZaBindPlatform bindPlatform = new IxriZaBindPlatform();
            bindPlatform.setPlatformCode(5);
            bindPlatform.setUserId(accountInfo.getTwitterId());
            bindPlatform.setUserName(StringUtilsKt.convertNullToEmpty(accountInfo.getTwitterName()));
            bindPlatform.setUserAvatar(StringUtilsKt.convertNullToEmpty(accountInfo.getTwitterAvatar()));
            bindPlatformList.add(bindPlatform);
        }
    }

    /**
     * Keyed on the Wechat open id, with platform code 3; unlike the other helpers, the entry can
     * also carry the union id.
     */
    private static void addWechatBindPlatform(AccountInfo accountInfo, List<IxriZaBindPlatform> bindPlatformList) {
        if (!TextUtils.isEmpty(accountInfo.getWechatOpenId())) {
            IxriZaBindPlatform bindPlatform = new IxriZaBindPlatform();
            bindPlatform.setPlatformCode(3);
            bindPlatform.setUserId(accountInfo.getWechatOpenId());
            bindPlatform.setUserName(StringUtilsKt.convertNullToEmpty(accountInfo.getWechatName()));
            bindPlatform.setUserAvatar(StringUtilsKt.convertNullToEmpty(accountInfo.getWechatAvatar()));
            // The union id goes into the extension map only when it is non-empty; otherwise
            // setExtensionFromMap is never called for this entry.
            if (!TextUtils.isEmpty(accountInfo.getWechatUnionId())) {
                Map<String, Object> map = new HashMap<>();
                map.put(StringFog.decrypt(""), accountInfo.getWechatUnionId());
                bindPlatform.setExtensionFromMap(map);
            }
            bindPlatformList.add(bindPlatform);
        }
    }

    /**
     * Keyed on the QQ open id, with platform code 4; a null name or avatar becomes empty.
     */
    private static void addQQBindPlatform(AccountInfo accountInfo, List<IxriZaBindPlatform> bindPlatformList) {
        if (!TextUtils.isEmpty(accountInfo.getQqOpenId())) {
            IxriZaBindPlatform bindPlatform = new IxriZaBindPlatform();
            bindPlatform.setPlatformCode(4);
            bindPlatform.setUserId(accountInfo.getQqOpenId());
            bindPlatform.setUserName(StringUtilsKt.convertNullToEmpty(accountInfo.getQqName()));
            bindPlatform.setUserAvatar(StringUtilsKt.convertNullToEmpty(accountInfo.getQqAvatar()));
            bindPlatformList.add(bindPlatform);
        }
    }

    /**
     * bindPlatforms is rendered through List.toString, so each entry appears as its own toString
     * output, and a null list prints as null.
     */
    @Override
    public String toString() {
        return StringFog.decrypt("")
                + userType + '\'' +
                StringFog.decrypt("")
                + userId + '\'' +
                StringFog.decrypt("")
                + userName + '\'' +
                StringFog.decrypt("")
                + originalId + '\'' +
                StringFog.decrypt("")
                + authId + '\'' +
                StringFog.decrypt("")
                + facebookUserid + '\'' +
                StringFog.decrypt("")
                + facebookUsername + '\'' +
                StringFog.decrypt("")
                + bindPlatforms + '\'' +
                '}';
    }
}
