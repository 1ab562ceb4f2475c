/*
 * Holds the account the user centre returns, built from its JSON by parseAccountInfo. The server's
 * fields are read through getters only, except the session. Two local switches, canAutoLogin and
 * shouldSaveEmailOrMobileCache, can be flipped after parsing. The has* checks derive binding state
 * from which id fields are non-empty rather than from a server flag, so a field holding an empty
 * string counts as unbound, the same as a missing one.
 */
package com.ixriza.sdk.user.base.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.ixriza.sdk.core.util.GsonUtil;

/**
 * 用户中心返回的账号信息；canAutoLogin 与 shouldSaveEmailOrMobileCache 只在本地使用
 */
public class AccountInfo {
    @SerializedName("userid")
    private String userId;
    @SerializedName("name")
    private String name;
    @SerializedName("sessionid")
    private String sessionId;
    @SerializedName("usertype")
    private String userType;
    @SerializedName("guest")
    private boolean guest;
    @SerializedName("passportid")
    private String passportid;
    @SerializedName("email")
    private String email;
    @SerializedName("mobile")
    private String mobile;
    @SerializedName("areacode")
    private String areaCode;
    @SerializedName("encryptmobile")
    private String encryptMobile;
    @SerializedName("regioncode")
    private String regionCode;
    @SerializedName("emailverified")
    private boolean emailVerified;
    @SerializedName("showredhot")
    private boolean showRedHot;
    @SerializedName("passportcreated")
    private boolean passportcreated;
    @SerializedName("projectexisted")
    private boolean projectExisted;
    @SerializedName("validflag")
    private boolean validflag;
    @SerializedName("bindflag")
    private boolean bindflag;
    @SerializedName("googleid")
    private String googleId;
    @SerializedName("googlename")
    private String googleName;
    @SerializedName("googleavatar")
    private String googleAvatar;
    @SerializedName("facebookid")
    private String facebookId;
    @SerializedName("facebookname")
    private String facebookName;
    @SerializedName("facebookavatar")
    private String facebookAvatar;
    @SerializedName("twitterid")
    private String twitterId;
    @SerializedName("twittername")
    private String twitterName;
    @SerializedName("twitteravatar")
    private String twitterAvatar;
    @SerializedName("huaweiplayerid")
    private String huaWeiPlayerId;
    @SerializedName("huaweiname")
    private String huaWeiName;
    @SerializedName("huaweiavatar")
    private String huaWeiAvatar;
    @SerializedName("wechatopenid")
    private String wechatOpenId;
    @SerializedName("wechatname")
    private String wechatName;
    @SerializedName("wechatavatar")
    private String wechatAvatar;
    @SerializedName("wechatunionid")
    private String wechatUnionId;
    @SerializedName("qqopenid")
    private String qqOpenId;
    @SerializedName("qqname")
    private String qqName;
    @SerializedName("qqavatar")
    private String qqAvatar;
    /**
     * Starts true, so when the JSON has no canautologin key the field keeps true, as long as the
     * parser builds the object through the implicit no-argument constructor.
     */
    @SerializedName("canautologin")
    private boolean canAutoLogin = true;
    /**
     * transient keeps this field out of Gson parsing and serializing, so it never comes from or
     * goes to JSON, and every freshly built instance starts with true.
     */
    private transient boolean shouldSaveEmailOrMobileCache = true;

    /**
     * @return 解析失败或为空时为 null
     */
    public static AccountInfo parseAccountInfo(String json) {
        // TextUtils.isEmpty treats null and "" alike, so either one returns null without calling
        // the parser at all.
        return TextUtils.isEmpty(json) ? null : GsonUtil.fromJsonStr(json, AccountInfo.class);
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * The session is the only server-supplied value with a setter, so it can be replaced on the
     * same object without parsing the account again.
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserType() {
        return userType;
    }

    public boolean isGuest() {
        return guest;
    }

    public String getPassportid() {
        return passportid;
    }

    public String getEmail() {
        return email;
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

    /**
     * Returns the server's emailverified flag as it came; it is independent of hasBoundEmail,
     * which looks only at whether email is non-empty.
     */
    public boolean hasEmailVerified() {
        return emailVerified;
    }

    /**
     * 设置入口是否显示红点
     */
    public boolean isShowRedHot() {
        return showRedHot;
    }

    /**
     * These four flags are returned exactly as parsed; nothing in this class derives or
     * cross-checks them.
     */
    public boolean isPassportcreated() {
        return passportcreated;
    }

    public boolean isProjectExisted() {
        return projectExisted;
    }

    public boolean isValidflag() {
        return validflag;
    }

    public boolean isBindflag() {
        return bindflag;
    }

    /**
     * A null or "" email both give false, so an account with email "" is treated as having no
     * email.
     */
    public boolean hasBoundEmail() {
        return !TextUtils.isEmpty(email);
    }

    public boolean hasBoundMobile() {
        return !TextUtils.isEmpty(mobile);
    }

    /**
     * 是否绑定了任一登录渠道（邮箱、手机或第三方）
     */
    public boolean hasBoundToChannel() {
        // Equal to hasBoundEmail() || hasBoundMobile() || hasBoundOtherThirdParty(). Third parties
        // are judged by their id fields only, so names and avatars don't count, and WeChat is
        // judged by the open id, not the union id. For example, with only qqOpenId set, the result
        // is true.
        return hasBoundEmail() || hasBoundMobile() || !TextUtils.isEmpty(googleId) || !TextUtils.isEmpty(facebookId)
                || !TextUtils.isEmpty(twitterId) || !TextUtils.isEmpty(huaWeiPlayerId) || !TextUtils.isEmpty(wechatOpenId)
                || !TextUtils.isEmpty(qqOpenId);
    }

    /**
     * 是否绑定了第三方账号
     */
    public boolean hasBoundOtherThirdParty() {
        // Leaves out email and mobile, so an account bound only by email gives false here while
        // hasBoundToChannel gives true.
        return !TextUtils.isEmpty(googleId) || !TextUtils.isEmpty(facebookId) || !TextUtils.isEmpty(twitterId)
                || !TextUtils.isEmpty(huaWeiPlayerId) || !TextUtils.isEmpty(wechatOpenId) || !TextUtils.isEmpty(qqOpenId);
    }

    public boolean isCanAutoLogin() {
        return canAutoLogin;
    }

    public void setCanAutoLogin(boolean canAutoLogin) {
        this.canAutoLogin = canAutoLogin;
    }

    public boolean isShouldSaveEmailOrMobileCache() {
        return shouldSaveEmailOrMobileCache;
    }

    /**
     * Because the field is transient, the value lives only on this instance; a copy made by
     * serializing and parsing again starts over at true.
     */
    public void setShouldSaveEmailOrMobileCache(boolean shouldSaveEmailOrMobileCache) {
        this.shouldSaveEmailOrMobileCache = shouldSaveEmailOrMobileCache;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getGoogleName() {
        return googleName;
    }

    public String getGoogleAvatar() {
        return googleAvatar;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getFacebookName() {
        return facebookName;
    }

    public String getFacebookAvatar() {
        return facebookAvatar;
    }

    public String getTwitterId() {
        return twitterId;
    }

    public String getTwitterName() {
        return twitterName;
    }

    public String getTwitterAvatar() {
        return twitterAvatar;
    }

    public String getHuaWeiPlayerId() {
        return huaWeiPlayerId;
    }

    public String getHuaWeiName() {
        return huaWeiName;
    }

    public String getHuaWeiAvatar() {
        return huaWeiAvatar;
    }

    public String getWechatOpenId() {
        return wechatOpenId;
    }

    public String getWechatName() {
        return wechatName;
    }

    public String getWechatAvatar() {
        return wechatAvatar;
    }

    public String getWechatUnionId() {
        return wechatUnionId;
    }

    public String getQqOpenId() {
        return qqOpenId;
    }

    public String getQqName() {
        return qqName;
    }

    public String getQqAvatar() {
        return qqAvatar;
    }
}
