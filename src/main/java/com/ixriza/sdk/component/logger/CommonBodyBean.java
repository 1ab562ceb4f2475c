/*
 * Holds the shared app and device fields sent with each log report, as two nested groups of public
 * fields.
 */
package com.ixriza.sdk.component.logger;

/**
 * 日志上报公共信息：应用信息与设备信息
 */
public class CommonBodyBean {
    /**
     * Both groups are created up front, so callers can set fields without null checks.
     */
    public AppInfo appInfo = new AppInfo();
    public DeviceInfo deviceInfo = new DeviceInfo();

    public static class AppInfo {
        public String appLang;
        public String channel;
        public String version;
        public String packageName;
    }

    public static class DeviceInfo {
        public String jailbreak;
        public String imei;
        public String androidid;
        public String mac;
        public String sn;
        public String userAgent;
        public String osVersion;
        public String cpu;
        public String mem;
        public String deviceModel;
        public String fullStorage;
        public String freeStorage;
        /**
         * Numeric fields read 0 when never set, while unset string fields stay null.
         */
        public int screenWidth;
        public int screenHeight;
        public String timezone;
        public String carrier;
        public String network;
        public long threadLimit;
        public String deviceLang;
    }
}
