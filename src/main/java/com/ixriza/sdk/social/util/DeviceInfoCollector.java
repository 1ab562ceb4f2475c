package com.ixriza.sdk.social.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.ixriza.sdk.component.util.DeviceUtil;
import com.ixriza.sdk.identifier.IxriZaIdentifier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 交给网页的设备信息
 */
public class DeviceInfoCollector {

    public JSONObject collect(Context context) throws JSONException {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        JSONObject device = new JSONObject();
        device.put("deviceId", IxriZaIdentifier.getInstance(context).getDeviceId());
        device.put("platform", DeviceUtil.getOS());
        device.put("osVersion", Build.VERSION.RELEASE);
        device.put("apiLevel", Build.VERSION.SDK_INT);
        device.put("brand", Build.BRAND);
        device.put("model", Build.MODEL);
        device.put("language", DeviceUtil.getDeviceLanguage());
        device.put("screenWidth", metrics.widthPixels);
        device.put("screenHeight", metrics.heightPixels);
        device.put("density", metrics.density);
        return device;
    }
}
