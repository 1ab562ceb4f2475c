/*
 * Read-only logger settings with no setters, so the field initializers hold unless the object is
 * filled by deserialization.
 */
package com.ixriza.sdk.core.serverconfig;

/**
 * 日志配置，未下发时为默认值：上报错误与信息，满 10 条或每 600 秒上报一次
 */
public class LoggerConfig {
    private boolean errorEnable = true;
    private boolean infoEnable = true;
    private int loggerSize = 10;
    private int loggerInterval = 600;

    public boolean isErrorEnable() {
        return errorEnable;
    }

    public boolean isInfoEnable() {
        return infoEnable;
    }

    public int getLoggerSize() {
        return loggerSize;
    }

    public int getLoggerInterval() {
        return loggerInterval;
    }
}
