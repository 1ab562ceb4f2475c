/*
 * Gathers device, network and app facts for log payloads, using static helpers that read
 * IxriZaLogger.context, system services, StatFs and /proc files. Many helpers catch their own
 * failures, log them and return a neutral value such as "", 0 or -1, so a failed lookup does not
 * abort the caller's bean. NetworkType turns the active connection into a short label string.
 * getNetworkType returns null when ACCESS_NETWORK_STATE is not granted.
 */
package com.ixriza.sdk.component.logger;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.ixriza.sdk.component.logger.util.Utils;
import com.ixriza.sdk.component.util.DeviceUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InfoProvider {

  /**
   * Returned by getThreadsLimit when the limit cannot be read.
   */
  private static final long DEVICEINFO_UNKNOWN = -1;

  /**
   * getNetType gives the lowercase label that BodyFactory writes into deviceInfo.network.
   */
  public enum NetworkType {
    NETWORK_ETHERNET("ethernet"),
    NETWORK_WIFI("wifi"),
    NETWORK_4G("4g"),
    NETWORK_3G("3g"),
    NETWORK_2G("2g"),
    NETWORK_UNKNOWN("unknown"),
    NETWORK_NO("no");

    private String netType;

    NetworkType(String netType) {
      this.netType = netType;
    }

    public String getNetType() {
      return this.netType;
    }
  }

  /**
   * 获取设备id
   */
  public static String getDeviceId() {
    // Any Throwable from DeviceUtil.getImei turns into an empty string.
    try {
      return DeviceUtil.getImei(IxriZaLogger.context);
    } catch (Throwable t) {
      Utils.loge("获取设备ID失败!");
      return "";
    }
  }

  /**
   * 获取CPU名称
   */
  public static String getCPUName() {
    // Scans /proc/cpuinfo for the first line whose key is exactly Hardware and returns its trimmed
    // value. Spaces in keys are turned into underscores before the compare, so "CPU part" becomes
    // "CPU_part". Only the text between the first and second colon is kept; for "Hardware\t: abc"
    // the result is "abc". Returns "" when no such line exists or reading fails.
    try {
      String cpuInfoPath = "/proc/cpuinfo";
      String line = "";
      String[] parts;
      FileReader fr = new FileReader(cpuInfoPath);
      BufferedReader reader = new BufferedReader(fr);
      while ((line = reader.readLine()) != null) {
        parts = line.split(":");
        if (parts.length > 1) {

          String key = parts[0].trim().replace(" ", "_");
          String value = parts[1].trim();

          if ("Hardware".equals(key)) {
            reader.close();
            return value;
          }
        }
      }
      reader.close();
      return "";
    } catch (Throwable t) {
      Utils.loge("获取CPU名称失败！");
      return "";
    }
  }

  /**
   * 获取空余的总空间大小
   */
  public static String getFreeStorageSize() {
    try {
      File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
      StatFs stat = new StatFs(path.getPath());
      long blockSize;
      long availableBlocks;
      // API 18 added the long getters; older devices use the int versions. For 4096-byte blocks
      // and 262144 free blocks, the result is 4096 * 262144 / 1048576 = "1024".
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        blockSize = stat.getBlockSizeLong();
        availableBlocks = stat.getAvailableBlocksLong();
      } else {
        blockSize = stat.getBlockSize();
        availableBlocks = stat.getAvailableBlocks();
      }
      // MB
      return String.valueOf(blockSize * availableBlocks / 1048576);
    } catch (Throwable t) {
      Utils.loge("获取空余的总空间大小失败！");
      return "";
    }
  }

  /**
   * 获取运营商编号
   */
  public static String getNetworkOperator() {
    try {
      return NetworkUtil.getCarrier(IxriZaLogger.context);
    } catch (Throwable t) {
      Utils.loge("获取运营商编号失败！");
      return "";
    }
  }

  /**
   * 获取运营商名字
   */
  public static String getNetworkOperatorName() {
    // Unlike its neighbours, this method has no try block, so exceptions reach the caller. A
    // missing TelephonyManager or a null name yields "".
    TelephonyManager telephonyManager = (TelephonyManager) IxriZaLogger.context
        .getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null) {
      return "";
    }
    String operatorName = telephonyManager.getNetworkOperatorName();
    if (operatorName != null) {
      return operatorName;
    } else {
      return "";
    }
  }

  /**
   * 获取设备总内存大小
   */
  public static long getTotalMemory() {
    // Reads the MemTotal line from /proc/meminfo and converts kB to MB. "MemTotal:  3809280 kB"
    // gives "3809280", and 3809280 / 1024 = 3720. If several lines contain MemTotal, the last
    // wins. A missing line makes parseLong("") throw, so the inner catch leaves totalMemSize at 0
    // and the result is 0.
    try {
      long totalMemSize = 0;
      String path = "/proc/meminfo";
      String memTotal = "";
      try {
        FileReader fileReader = new FileReader(path);
        BufferedReader br = new BufferedReader(fileReader, 8192);
        String lineText;
        while ((lineText = br.readLine()) != null) {
          if (lineText.contains("MemTotal")) {
            memTotal = lineText.split(":")[1].trim();
          }
        }
        br.close();

        String totalMemSizeStr = memTotal.split(" ")[0].trim();
        totalMemSize = Long.parseLong(totalMemSizeStr);
      } catch (Exception e) {
        LogUtil.e(Log.getStackTraceString(e));
      }
      return totalMemSize / 1024;
    } catch (Throwable t) {
      Utils.loge("获取设备总内存大小失败！");
      return 0;
    }
  }

  /**
   * 获取设备内存总空间大小
   */
  public static long getTotalSize() {
    // Returns the total size of the /data partition in MB, using the int StatFs getters on every
    // API level. Their product is computed as a long.
    try {
      File path = Environment.getDataDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long totalBlocks = stat.getBlockCount();

      return blockSize * totalBlocks / 1048576;
    } catch (Throwable t) {
      Utils.loge("获取设备内存总空间大小失败！");
      return 0;
    }
  }

  /**
   * Reports root when a file named su exists in any listed directory. Each path ends in a slash,
   * so the checks are /system/bin/su, /system/xbin/su and so on. Any Throwable during the checks
   * yields false.
   */
  public static boolean isDeviceRooted() {
    try {
      String[] paths =
          {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/",
              "/data/local/xbin/", "/data/local/bin/", "/data/local/"};
      for (String path : paths) {
        File file = new File(path + "su");
        if (file.exists()) {
          return true;
        }
      }
      return false;
    } catch (Throwable t) {
      Utils.loge("获取设备是否root信息失败！");
      return false;
    }
  }

  /**
   * 返回 androidId
   */
  public static String getAndroidID() {
    try {
      String androidId =
          Settings.Secure.getString(IxriZaLogger.context.getContentResolver(),
              Settings.Secure.ANDROID_ID);
      return androidId != null ? androidId : "";
    } catch (Throwable t) {
      Utils.loge("获取Android ID 失败！");
      return "";
    }
  }

  /**
   * 获取最大线程数
   */
  public static long getThreadsLimit() {
    // Runs cat on /proc/sys/kernel/threads-max and parses its first line as a long. An empty line,
    // or any exception such as a non-numeric value, yields DEVICEINFO_UNKNOWN. The finally block
    // closes the stream and destroys the process on every path, including the early return.
    InputStream stream = null;
    Process process = null;
    try {
      process = Runtime.getRuntime().exec(new String[]{"cat", "/proc/sys/kernel/threads-max"});
      stream = process.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
      String info = reader.readLine();
      reader.close();
      if (TextUtils.isEmpty(info)) {
        return DEVICEINFO_UNKNOWN;
      }

      return Long.parseLong(info);
    } catch (Exception e) {
      LogUtil.e(Log.getStackTraceString(e));
    } finally {
      if (stream != null) {
        try {
          stream.close();
        } catch (IOException ignored) {
        }
      }
      if (process != null) {
        process.destroy();
      }
    }
    return DEVICEINFO_UNKNOWN;
  }


  /**
   * 获取设备SN号
   */
  public static String getSerial() {
    // Always returns an empty string, so the sn field stays blank.
    return "";
  }

  /**
   * 获取手机当前网络类型
   */
  public static NetworkType getNetworkType(Context context) {
    // Returns null without the permission. Otherwise it returns NETWORK_NO when there is no active
    // or available network, and a 2G, 3G or 4G bucket chosen from the mobile subtype. Other
    // connection kinds and unrecognised subtypes give NETWORK_UNKNOWN. For example, a mobile
    // connection reporting NETWORK_TYPE_HSPA maps to "3g".
    int permission = ContextCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_NETWORK_STATE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      return null;
    }

    NetworkType netType = NetworkType.NETWORK_NO;
    NetworkInfo info = getActiveNetworkInfo(context);
    if (info != null && info.isAvailable()) {
      if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
        netType = NetworkType.NETWORK_ETHERNET;
      } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
        netType = NetworkType.NETWORK_WIFI;
      } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
        switch (info.getSubtype()) {
          case TelephonyManager.NETWORK_TYPE_GSM:
          case TelephonyManager.NETWORK_TYPE_GPRS: // 移动2G ，联通2G
          case TelephonyManager.NETWORK_TYPE_CDMA: // 电信2G
          case TelephonyManager.NETWORK_TYPE_EDGE: // 移动2G，联通2G
          case TelephonyManager.NETWORK_TYPE_1xRTT:
          case TelephonyManager.NETWORK_TYPE_IDEN:
            netType = NetworkType.NETWORK_2G;
            break;
          case TelephonyManager.NETWORK_TYPE_UMTS:
          case TelephonyManager.NETWORK_TYPE_EVDO_0: // 电信3G
          case TelephonyManager.NETWORK_TYPE_EVDO_A: // 电信3G
          case TelephonyManager.NETWORK_TYPE_HSDPA: // 联通3G
          case TelephonyManager.NETWORK_TYPE_HSPA: // 联通3G
          case TelephonyManager.NETWORK_TYPE_HSUPA: // 联通3G
          case TelephonyManager.NETWORK_TYPE_HSPAP:
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
          case TelephonyManager.NETWORK_TYPE_EHRPD:
          case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            netType = NetworkType.NETWORK_3G;
            break;
          case TelephonyManager.NETWORK_TYPE_LTE:
          case TelephonyManager.NETWORK_TYPE_IWLAN:
            netType = NetworkType.NETWORK_4G;
            break;
          // Subtypes without a case above fall back to the subtype name, compared
          // case-insensitively against three 3G standard names.
          default:
            // 中国移动 联通 电信 三种3G制式
            String subtypeName = info.getSubtypeName();
            if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                || subtypeName.equalsIgnoreCase("WCDMA")
                || subtypeName.equalsIgnoreCase("CDMA2000")) {
              netType = NetworkType.NETWORK_3G;
            } else {
              netType = NetworkType.NETWORK_UNKNOWN;
            }
            break;
        }
      } else {
        netType = NetworkType.NETWORK_UNKNOWN;
      }
    }
    return netType;
  }

  /**
   * Returns the currently active default data network, or {@code null} when there is none or the
   * network state permission is missing.
   */
  private static NetworkInfo getActiveNetworkInfo(Context context) {
    //如果没有权限，则直接返回null
    int permission = ContextCompat.checkSelfPermission(context,
        Manifest.permission.ACCESS_NETWORK_STATE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      return null;
    }

    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) {
      return null;
    }
    return cm.getActiveNetworkInfo();
  }

  /**
   * 返回应用包名(例:com.example.HiveMQClient)
   */
  public static String getAppPackageName() {
    return IxriZaLogger.context.getPackageName();
  }

  /**
   * 返回应用版本号(例:1433232444)
   */
  public static int getAppVersionCode() {
    // Looks up this app's own package through the overload below.
    return getAppVersionCode(IxriZaLogger.context.getPackageName());
  }

  /**
   * 返回应用版本号
   */
  public static int getAppVersionCode(final String packageName) {
    // A null, empty or all-whitespace name returns -1 without a lookup. So does a package that is
    // not installed, or a null PackageInfo.
    if (isSpace(packageName)) {
      return -1;
    }

    try {
      PackageInfo pi = IxriZaLogger.context.getPackageManager().getPackageInfo(packageName, 0);
      return pi == null ? -1 : pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      LogUtil.e(Log.getStackTraceString(e));
      return -1;
    }
  }

  /**
   * True for null and for strings made only of whitespace, including strings with no characters at
   * all.
   */
  private static boolean isSpace(final String s) {
    if (s == null) {
      return true;
    }
    for (int i = 0, len = s.length(); i < len; ++i) {
      if (!Character.isWhitespace(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Convenience overload that uses the logger's global context.
   */
  public static NetworkType getNetworkType() {
    return getNetworkType(IxriZaLogger.context);
  }
}
