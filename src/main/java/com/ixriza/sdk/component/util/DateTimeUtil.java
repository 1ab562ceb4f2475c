/*
 * Returns the current Unix time in whole seconds, truncated from milliseconds.
 */
package com.ixriza.sdk.component.util;

public class DateTimeUtil {

    public static long getCurrentTimeBySecond() {
        return System.currentTimeMillis() / 1000;
    }
}
