/*
 * Turns message timestamps in epoch milliseconds into display text, with one variant for the
 * conversation list and one for message views. Both return an empty string for non-positive input
 * or any exception. They compare the timestamp with the current clock and use whole elapsed days
 * as a coarse filter. Joda calendar dates then choose between the time of day, the localized
 * yesterday label and a date. Formatting goes through private helpers that build an English-locale
 * SimpleDateFormat on each call, in the default time zone.
 */
package com.ixriza.im.util;

import com.ixriza.chat.core.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class TimeUtils {
    /**
     * Renders the 24-hour time of day, e.g. 14:05; returns an empty string if formatting throws.
     */
    private static String getTime(long msgTime) {
        String msgTimeStr = "";
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(msgTime);
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            msgTimeStr = formatter.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgTimeStr;
    }

    private static String getTime(long msgTime, String format) {
        String msgTimeStr = "";
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(msgTime);
            SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
            msgTimeStr = formatter.format(calendar.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgTimeStr;
    }

    /**
     * List variant: today gives time only, yesterday gives the label alone, and older timestamps
     * give the date without time.
     */
    public static String getMsgFormatTimeConversationList(long msgTime) {
        if (msgTime <= 0L)
            return "";
        try {
            long now = System.currentTimeMillis();
            long diff = now - msgTime;
            if (diff >= 0) {
                // Integer division by 86,400,000 ms: 30 hours elapsed gives 1, so the calendar
                // check runs; 50 hours gives 2, which goes straight to the date.
                int ddays = (int) (diff / (1000 * 60 * 60 * 24));
                if (ddays <= 1) {
                    DateTime nowDateTime = new DateTime();
                    DateTime pastDateTime = new DateTime(msgTime);
                    // Counts calendar dates crossed rather than elapsed time: a message sent at
                    // 23:50 and read at 00:10 gives 0 whole days but 1 here, so it shows as
                    // yesterday.
                    int days = Days.daysBetween(pastDateTime.toLocalDate(), nowDateTime.toLocalDate()).getDays();
                    if (days <= 0) {
                        return getTime(msgTime);
                    } else if (days == 1) {
                        return UIUtils.getString(R.string.sdk_im_message_time_yesterday_info);
                    } else {
                        // Reached when under 48 hours have passed but the dates are two apart,
                        // e.g. 23:00 two days ago read at 22:00 today (47 hours).
                        return getTime(msgTime, "yyyy/MM/dd");
                    }
                } else {
                    return getTime(msgTime, "yyyy/MM/dd");
                }
            } else {
                // For timestamps ahead of now, under two whole days shows the time only; further
                // ahead shows the full date and time.
                diff = msgTime - now;
                int ddays = (int) (diff / (1000 * 60 * 60 * 24));
                if (ddays <= 1) {
                    return getTime(msgTime);
                } else {
                    return getTime(msgTime, "yyyy/MM/dd HH:mm");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Message variant: same branching as the list variant, but yesterday keeps the time and older
     * entries include the time.
     */
    public static String getMsgFormatTime(long msgTime) {
        if (msgTime <= 0L)
            return "";
        try {
            long now = System.currentTimeMillis();
            long diff = now - msgTime;
            if (diff >= 0) {
                int ddays = (int) (diff / (1000 * 60 * 60 * 24));
                if (ddays <= 1) {
                    DateTime nowDateTime = new DateTime();
                    DateTime pastDateTime = new DateTime(msgTime);
                    int days = Days.daysBetween(pastDateTime.toLocalDate(), nowDateTime.toLocalDate()).getDays();
                    if (days <= 0) {
                        return getTime(msgTime);
                    } else if (days == 1) {
                        // Produces the label, a space and the time, e.g. the yesterday text
                        // followed by 09:30.
                        return UIUtils.getString(R.string.sdk_im_message_time_yesterday_info) + " " + getTime(msgTime);
                    } else {
                        return getTime(msgTime, "yyyy/MM/dd HH:mm");
                    }
                } else {
                    return getTime(msgTime, "yyyy/MM/dd HH:mm");
                }
            } else {
                diff = msgTime - now;
                int ddays = (int) (diff / (1000 * 60 * 60 * 24));
                if (ddays <= 1) {
                    return getTime(msgTime);
                } else {
                    return getTime(msgTime, "yyyy/MM/dd HH:mm");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
