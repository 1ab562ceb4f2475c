/*
 * Plain mutable holder for one row of the country and area-code list, filled through its setters,
 * with no logic of its own. Per the class note, a row with no area code is a group title, so code
 * reading areaCode must expect null for those rows.
 */
package com.ixriza.sdk.user.base.model;

/**
 * 国家/地区与手机区号；没有区号的一项是国家列表中的分组标题
 */
public class CountryMobileAreaCodeInfo {
    private String regionCode;
    private String areaCode;
    private String name;
    private String regex;
    private String icon;
    private boolean hot;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 该地区手机号的格式
     */
    public String getRegex() {
        // Kept as a raw string that is never compiled or checked here, so whoever matches numbers
        // against it compiles it and handles null.
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    /**
     * 国旗（emoji）
     */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isHot() {
        return hot;
    }

    public void setHot(boolean hot) {
        this.hot = hot;
    }
}
