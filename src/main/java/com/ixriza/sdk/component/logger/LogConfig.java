/*
 * Holds the fixed settings the logger uses for pushing: target URL, which log levels are sent, the
 * pusher, push interval and counts, and extra HTTP headers. A Builder fills in defaults when it is
 * constructed, its setters override only valid values, and create copies the values into a
 * LogConfig. Static state picks the server: environment selects one of three base URLs, and
 * getServerUrl appends the report path.
 */
package com.ixriza.sdk.component.logger;

import android.text.TextUtils;

import com.ixriza.sdk.component.logger.network.BasicLogPusher;
import com.ixriza.sdk.component.logger.network.LogPusher;

import java.util.HashMap;
import java.util.Map;

public class LogConfig {
    public final String url;
    public final boolean errorEnable;
    public final boolean infoEnable;
    public final LogPusher logPusher;
    public final long pushIntervalMs;
    public final int pushCount;
    public final int pushThresholdCount;
    public final Map<String, String> extraHttpHeader;

    /**
     * Read each time getServerUrl runs, so it must be set before a Builder is constructed if the
     * default url is to follow it.
     */
    public static int environment = LogConfig.ENVIRONMENT_RELEASE;
    public static String URL_DEBUG = "https://log-debug.example";
    public static String URL_RELEASE = "https://log.example";
    public static String URL_BETA = "https://log-beta.example";
    public static final String URL_PATH = "/v2/client/report";
    public static final int ENVIRONMENT_DEBUG = 1;
    public static final int ENVIRONMENT_RELEASE = 2;
    public static final int ENVIRONMENT_BETA = 3;

    public static String getServerUrl() {
        String logUrl = URL_RELEASE;
        if (environment == ENVIRONMENT_DEBUG) {
            logUrl = URL_DEBUG;
        } else if (environment == ENVIRONMENT_BETA) {
            logUrl = URL_BETA;
        }

        if (!TextUtils.isEmpty(logUrl) && logUrl.endsWith("/")) {
            logUrl = logUrl.substring(0, logUrl.lastIndexOf("/"));
        }

        logUrl += URL_PATH;
        return logUrl;
    }

    public static boolean releaseEnv(){
        return environment == ENVIRONMENT_RELEASE;
    }

    @Override
    public String toString() {
        return "LogConfig{" +
                ", url='" + url + '\'' +
                ", errorEnable=" + errorEnable +
                ", infoEnable=" + infoEnable +
                ", pushIntervalMs=" + pushIntervalMs +
                ", pushCount=" + pushCount +
                '}';
    }

    private LogConfig(Builder builder) {
        // The config keeps a reference to the builder's header map rather than a copy. Further
        // extraHttpHeader calls on the same builder therefore also change configs it has already
        // created.
        extraHttpHeader = builder.extraHttpHeader;
        logPusher = builder.logPusher;
        url = builder.url;
        errorEnable = builder.errorEnable;
        infoEnable = builder.infoEnable;
        pushIntervalMs = builder.pushIntervalMs;
        pushCount = builder.pushCount;
        pushThresholdCount = builder.pushThresholdCount;
    }

    public static class Builder {
        private String extraJsonBody;
        private String url;
        private boolean errorEnable;
        private boolean infoEnable;
        private Map<String, String> extraHttpHeader = new HashMap<>();
        private LogPusher logPusher;

        private long pushIntervalMs;

        private int pushThresholdCount;

        private int pushCount;

        /**
         * The default url is computed here from the current environment, not in create. Defaults
         * are errors on, info off, a threshold and count of 10, and an interval of 10 * 60 * 1000
         * = 600000 ms.
         */
        public Builder() {
            this.logPusher = BasicLogPusher.getLogPusher();
            this.errorEnable = true;
            this.infoEnable = false;
            this.url = getServerUrl();
            this.pushThresholdCount = 10;
            this.pushCount = 10;
            this.pushIntervalMs = 10 * 60 * 1000;//10 min
        }

        public LogConfig create() {
            return new LogConfig(this);
        }

        /**
         * Merges into the existing map, so repeated calls add up and a later value for the same
         * key replaces the earlier one. A null map is ignored.
         */
        public Builder extraHttpHeader(Map<String, String> extraHttpHeader) {
            if (extraHttpHeader != null) {
                this.extraHttpHeader.putAll(extraHttpHeader);
            }
            return this;
        }

        public Builder url(String url) {
            if (!TextUtils.isEmpty(url)) {
                this.url = url;
            }
            return this;
        }

        public Builder logPusher(LogPusher logPusher) {
            if (logPusher != null) {
                this.logPusher = logPusher;
            }
            return this;
        }

        public Builder errorEnable(boolean errorEnable) {
            this.errorEnable = errorEnable;
            return this;
        }

        public Builder infoEnable(boolean infoEnable) {
            this.infoEnable = infoEnable;
            return this;
        }

        /**
         * Zero or negative values are ignored and the previous value stays. pushThresholdCount and
         * pushCount below follow the same rule.
         */
        public Builder pushIntervalMs(long pushIntervalMs) {
            if (pushIntervalMs > 0) {
                this.pushIntervalMs = pushIntervalMs;
            }
            return this;
        }

        public Builder pushThresholdCount(int pushThresholdCount) {
            if (pushThresholdCount > 0) {
                this.pushThresholdCount = pushThresholdCount;
            }
            return this;
        }

        public Builder pushCount(int pushCount) {
            if (pushCount > 0) {
                this.pushCount = pushCount;
            }
            return this;
        }
    }
}
