/*
 * Holds the result of a passport account check as three boolean flags that Gson reads from JSON
 * using lowercase keys. parseCheckResult builds an instance from a JSON string, and toString
 * renders the three flags.
 */
package com.ixriza.sdk.user.base.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixriza.sdk.user.base.StringFog;

public final class PassportAccountCheckResult {

    /**
     * 通行证账号是否创建
     */
    @SerializedName("passportcreated")
    private boolean passportCreated;

    /**
     * passport有效性
     */
    @SerializedName("validflag")
    private boolean validFlag;

    /**
     * A key missing from the JSON leaves its flag false, the default for a primitive boolean.
     */
    @SerializedName("verifiedflag")
    private boolean verifiedFlag;

    public boolean isPassportCreated() {
        return passportCreated;
    }

    public void setPassportCreated(boolean passportCreated) {
        this.passportCreated = passportCreated;
    }

    /**
     * getValidFlag and isValidFlag both return the same field.
     */
    public boolean getValidFlag() {
        return validFlag;
    }

    public boolean isValidFlag() {
        return validFlag;
    }

    public void setValidFlag(boolean validFlag) {
        this.validFlag = validFlag;
    }

    public boolean isVerifiedFlag() {
        return verifiedFlag;
    }

    public void setVerifiedFlag(boolean verifiedFlag) {
        this.verifiedFlag = verifiedFlag;
    }

    /**
     * Unlike ChannelInfo.parseChannelInfo, this method lets malformed JSON throw to the caller,
     * while null or empty input returns null.
     */
    public static PassportAccountCheckResult parseCheckResult(String checkResultJsonStr){
        Gson gson = new Gson();
        return gson.fromJson(checkResultJsonStr, PassportAccountCheckResult.class);
    }

    @Override
    public String toString() {
        return StringFog.decrypt("")
                + passportCreated
                + StringFog.decrypt("")
                + validFlag
                + StringFog.decrypt("")
                + verifiedFlag
                + '}';
    }
}
