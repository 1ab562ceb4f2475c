/*
 * Holds one log event as a mutable record with public fields, turns stored log rows back into
 * beans through Gson, and supplies the Gson used when beans are written out. That Gson leaves out
 * the routing fields (process, header, id) and any field of type Priority, so those exist only in
 * memory. convert restores the id from the stored entity instead. Beans order themselves by
 * priority, so a PriorityBlockingQueue hands out higher-ranked events first.
 */
package com.ixriza.sdk.component.logger;

import android.text.TextUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * desc: the log object reported to the server
 */

public class LogBean implements Comparable<LogBean> {
    public String appId;
    public String adId;
    public String ltDeviceId;
    public String sdkVersion;
    public String sdId;
    public String userId;
    public AppInfoBean appInfo = new AppInfoBean();
    public DeviceInfoBean deviceInfo = new DeviceInfoBean();
    public String timestamp;
    public String eventName;
    public String eventModule;
    public Map<String, Object> eventParams = new HashMap<>();
    public long duration;
    /**
     * Stays -1 until convert copies in a database id. The serializing Gson omits this field, so
     * stored JSON does not carry it.
     */
    public long id = -1L;
    public Priority priority = Priority.NORMAL;
    public Map<String, String> header = new HashMap<>();
    public int process = PROCESS_PUSH_SERVER;
    public static final int PROCESS_PUSH_SERVER = 1;
    public static final int PROCESS_SAVE_LOCAL = 2;

    /**
     * Returns an empty list, never null, for null or empty input. Null entities and entities with
     * empty content are skipped, so the result may be shorter than the input. Each remaining
     * content string is parsed as a LogBean, and its id is then overwritten with the entity id: an
     * entity with id 7 yields a bean whose id is 7, whatever its JSON held.
     */
    public static List<LogBean> convert(List<LogEntity> result) {
        List<LogBean> logBeanList = new ArrayList<>();
        if(result == null ||result.isEmpty())return logBeanList;

        Gson gson = new Gson();

        for (LogEntity entity : result) {
            if(entity == null ||TextUtils.isEmpty(entity.getContent()))continue;
            LogBean logBean = gson.fromJson(entity.getContent(), LogBean.class);
            logBean.id = entity.getId();
            logBeanList.add(logBean);
        }

        return logBeanList;
    }

    /**
     * Builds a new Gson on each call. The exclusion applies only to serialization, so fromJson can
     * still read the skipped fields. shouldSkipClass drops every field whose declared type is
     * Priority, which keeps priority out of the output.
     */
    public static Gson getGson(){
        return new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return "process".equals(f.getName()) || "header".equals(f.getName()) || "id".equals(f.getName()) || "failedStrategy".equals(f.getName());
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return clazz == Priority.class;
            }
        }).create();
    }

    public static class AppInfoBean {
        public String appLang;
        public String channel;
    }

    public static class DeviceInfoBean {
        public String network;
        public String freeStorage;
        public String deviceLang;

    }

    public static class EventParamsBean {
        public String result;
        public String errorType;
        Map<String, Object> extraMap = new HashMap<>();
    }

    @Override
    public String toString() {
        return "LogBean{" +
                "appInfo=" + appInfo +
                ", deviceInfo=" + deviceInfo +
                ", timestamp='" + timestamp + '\'' +
                ", eventName='" + eventName + '\'' +
                ", eventParams=" + eventParams +
                ", priority=" + priority +
                ", header=" + header +
                ", process=" + process +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LogBean that = (LogBean) o;

        // AppInfoBean and DeviceInfoBean do not override equals, so the checks on them below
        // compare object identity. Two beans match there only when they share the same nested
        // instances or both hold null.
        if (id != that.id) return false;
        if (process != that.process) return false;
        if (appId != null ? !appId.equals(that.appId) : that.appId != null) return false;
        if (adId != null ? !adId.equals(that.adId) : that.adId != null) return false;
        if (ltDeviceId != null ? !ltDeviceId.equals(that.ltDeviceId) : that.ltDeviceId != null)
            return false;
        if (sdkVersion != null ? !sdkVersion.equals(that.sdkVersion) : that.sdkVersion != null)
            return false;
        if (sdId != null ? !sdId.equals(that.sdId) : that.sdId != null) return false;
        if (userId != null ? !userId.equals(that.userId) : that.userId != null) return false;
        if (appInfo != null ? !appInfo.equals(that.appInfo) : that.appInfo != null) return false;
        if (deviceInfo != null ? !deviceInfo.equals(that.deviceInfo) : that.deviceInfo != null)
            return false;
        if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null)
            return false;
        if (eventName != null ? !eventName.equals(that.eventName) : that.eventName != null)
            return false;
        if (eventModule != null ? !eventModule.equals(that.eventModule) : that.eventModule != null)
            return false;
        if (eventParams != null ? !eventParams.equals(that.eventParams) : that.eventParams != null)
            return false;
        if (priority != that.priority) return false;
        return header != null ? header.equals(that.header) : that.header == null;

    }

    @Override
    public int hashCode() {
        int result = appId != null ? appId.hashCode() : 0;
        result = 31 * result + (adId != null ? adId.hashCode() : 0);
        result = 31 * result + (ltDeviceId != null ? ltDeviceId.hashCode() : 0);
        result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
        result = 31 * result + (sdId != null ? sdId.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (appInfo != null ? appInfo.hashCode() : 0);
        result = 31 * result + (deviceInfo != null ? deviceInfo.hashCode() : 0);
        result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
        result = 31 * result + (eventName != null ? eventName.hashCode() : 0);
        result = 31 * result + (eventModule != null ? eventModule.hashCode() : 0);
        result = 31 * result + (eventParams != null ? eventParams.hashCode() : 0);
        // Folds the 64-bit id into 32 bits by XOR of its two halves. For the default id -1 both
        // halves are all ones, so this term is 0.
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + (priority != null ? priority.hashCode() : 0);
        result = 31 * result + (header != null ? header.hashCode() : 0);
        result = 31 * result + process;
        return result;
    }

    @Override
    public int compareTo(LogBean another) {
        return another.priority.ordinal() - priority.ordinal();
    }
}
