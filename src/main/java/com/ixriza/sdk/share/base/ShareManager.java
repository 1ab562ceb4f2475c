/*
 * Shares a link or an image through the system ACTION_SEND intent, aimed either at one installed
 * app or, for the "more" key, at the system chooser. share checks the platform key, then the
 * arguments, then whether the app is installed; it then builds the intent, stores the callback and
 * starts the activity for a result. The host must forward onActivityResult so that the stored
 * callback gets its answer. Any failure before or during launch is reported at once through
 * onShareFailed. Only one pending callback is held, so a second share started before the first
 * returns replaces it.
 */
package com.ixriza.sdk.share.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.ixriza.sdk.callback.share.ShareCallback;
import com.ixriza.sdk.callback.share.bean.ShareInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 通过各平台应用的系统分享（ACTION_SEND）分享链接或图片
 */
public class ShareManager {
    /**
     * Request code that onActivityResult matches to recognise the return from the share screen.
     */
    public static final int REQUEST_CODE_SHARE = 0x5A11;
    /**
     * Codes handed to onShareFailed; each failure path in share picks one of them.
     */
    public static final int ERROR_PARAMETER = 1;
    public static final int ERROR_APP_NOT_INSTALLED = 2;
    public static final int ERROR_SHARE_FAILED = 3;
    public static final int ERROR_NOT_PLATFORM = 5;
    /**
     * Must match a FileProvider authority declared in the manifest, otherwise getUriForFile throws
     * and share reports ERROR_SHARE_FAILED.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.ixriza.sdk.share.fileprovider";

    private static final ShareManager INSTANCE = new ShareManager();
    /**
     * Maps a platform key to the package that must receive the share. A null value, used by
     * "more", means there is no fixed app and the share goes through the chooser. Two keys map to
     * the same package, so both need that one app installed.
     */
    private static final Map<String, String> PLATFORM_PACKAGES = new HashMap<>();

    static {
        PLATFORM_PACKAGES.put("facebook", "com.facebook.katana");
        PLATFORM_PACKAGES.put("twitter", "com.twitter.android");
        PLATFORM_PACKAGES.put("whatsapp", "com.whatsapp");
        PLATFORM_PACKAGES.put("wxsession", "com.tencent.mm");
        PLATFORM_PACKAGES.put("wxtimeline", "com.tencent.mm");
        PLATFORM_PACKAGES.put("instagram", "com.instagram.android");
        PLATFORM_PACKAGES.put("more", null);
    }

    /**
     * Callback waiting for the share screen's result. It is set just before launch and cleared
     * when onActivityResult consumes it or when the launch throws.
     */
    private ShareCallback pendingCallback;

    public static ShareManager getInstance() {
        return INSTANCE;
    }

    public void share(Activity activity, String platformName, ShareInfo shareInfo, ShareCallback callback) {
        // Checked before the null-argument test, so an unknown key reports ERROR_NOT_PLATFORM even
        // when activity is null. A null platformName also fails here, because the map never holds
        // a null key.
        if (!PLATFORM_PACKAGES.containsKey(platformName)) {
            fail(callback, ERROR_NOT_PLATFORM, "not platform");
            return;
        }
        if (activity == null || shareInfo == null) {
            fail(callback, ERROR_PARAMETER, "parameter exception");
            return;
        }
        String packageName = PLATFORM_PACKAGES.get(platformName);
        // Skipped for "more" because its package is null; the chooser then deals with the case
        // where no app can receive the share.
        if (packageName != null && !isInstalled(activity, packageName)) {
            fail(callback, ERROR_APP_NOT_INSTALLED, platformName + " not installed");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        try {
            // A photo share attaches a content Uri and grants the receiving app temporary read
            // access to it, with the content as optional caption text; every other share type is
            // sent as plain text.
            if (shareInfo.getShareType() == ShareInfo.SHARE_TYPE_PHOTO) {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, photoUri(activity, shareInfo));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (!TextUtils.isEmpty(shareInfo.getContent())) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareInfo.getContent());
                }
            } else {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, shareInfo.getTitle());
                // Content and url are joined on a new line, so content "Join me" and url U give
                // "Join me\nU"; with empty content, only the url is sent.
                String text = TextUtils.isEmpty(shareInfo.getContent()) ? shareInfo.getUrl() : shareInfo.getContent() + "\n" + shareInfo.getUrl();
                intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            // setPackage returns the same intent, so a named platform launches the bare intent
            // aimed at its own app.
            Intent launch = packageName == null ? Intent.createChooser(intent, shareInfo.getTitle()) : intent.setPackage(packageName);
            // Stored before the launch so that the result can find it; the catch blocks below
            // clear it again if the launch fails.
            pendingCallback = callback;
            activity.startActivityForResult(launch, REQUEST_CODE_SHARE);
        } catch (ActivityNotFoundException e) {
            pendingCallback = null;
            fail(callback, ERROR_APP_NOT_INSTALLED, platformName + " not installed");
        } catch (Exception e) {
            // Also covers photoUri failures, such as a null bitmap or a missing provider;
            // String.valueOf is used because the exception message may be null.
            pendingCallback = null;
            fail(callback, ERROR_SHARE_FAILED, String.valueOf(e.getMessage()));
        }
    }

    /**
     * 分享页关闭后由宿主转发。系统分享不返回结果：RESULT_OK 视为成功，其余为结果未知
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SHARE || pendingCallback == null) {
            return;
        }
        // The callback is taken and cleared before it is called, so a repeated result for the same
        // request cannot fire it twice.
        ShareCallback callback = pendingCallback;
        pendingCallback = null;
        if (resultCode == Activity.RESULT_OK) {
            callback.onShareSuccess();
        } else {
            callback.onShareUnknownResult();
        }
    }

    private static boolean isInstalled(Activity activity, String packageName) {
        try {
            // Flags 0 are enough because only the package's presence matters; a
            // NameNotFoundException means the app counts as not installed.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Uri photoUri(Activity activity, ShareInfo shareInfo) throws Exception {
        File file;
        // A given file path is shared as it is. Otherwise the bitmap is written as a PNG into a
        // "share" cache folder, named by the current time so that earlier files are not
        // overwritten.
        if (!TextUtils.isEmpty(shareInfo.getImageAbsolutePath())) {
            file = new File(shareInfo.getImageAbsolutePath());
        } else {
            File dir = new File(activity.getCacheDir(), "share");
            // The mkdirs result is ignored; if the folder cannot be created, FileOutputStream
            // throws and share reports ERROR_SHARE_FAILED.
            dir.mkdirs();
            file = new File(dir, "share_" + System.currentTimeMillis() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                shareInfo.getImageBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * A null callback is allowed; the failure is then dropped without notice.
     */
    private static void fail(ShareCallback callback, int code, String message) {
        if (callback != null) {
            callback.onShareFailed(code, message);
        }
    }
}
