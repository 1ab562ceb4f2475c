package com.ixriza.sdk.user.base.model;

/**
 * 国家/地区与手机区号
 */
public class CountryMobileAreaCodeInfo {
    private String regionCode;
    private String areaCode;

    public String getRegionCode() {
        return regionCode;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }
}
