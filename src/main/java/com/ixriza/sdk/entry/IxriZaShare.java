/*
 * Turns a platform constant into the name string ShareManager expects, builds a ShareInfo for
 * either a link share or a photo share, and hands it to the ShareManager singleton together with
 * the caller's listener. Input and platform checks run before anything is built, and they fail
 * through the listener or by returning early. onShareResult must be called from the host
 * Activity's onActivityResult so that results reach the same singleton. ReportProvider.reportShare
 * is counted only after ShareManager.share returns normally.
 */
package com.ixriza.sdk.entry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.ixriza.sdk.callback.share.ShareCallback;
import com.ixriza.sdk.callback.share.bean.ShareInfo;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.provider.ReportProvider;
import com.ixriza.sdk.share.base.ShareManager;

/**
 * 分享模块，包括 Facebook 分享、 Twitter 分享、 WhatsApp 分享、微信好友分享、
 * 微信朋友圈分享、INS分享以及通用分享。
 */
public class IxriZaShare {
    /**
     * Values accepted as shareType by share and sharePhoto. getPlatformName maps each one to a
     * name, except COPYLINK, which maps to null.
     */
    public static final int FACEBOOK = 1;
    public static final int TWITTER = 2;
    public static final int WHATSAPP = 3;
    public static final int COPYLINK = 4;
    public static final int WECHATFRIENDS = 5;
    public static final int WECHATCIRCLES = 6;
    public static final int INSTAGRAM = 7;
    public static final int MORE = 8;

    /**
     * Activity中加入onActivityResult方法并回调
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回数据
     */
    public static void onShareResult(int requestCode, int resultCode, Intent data) {
        // NoClassDefFoundError, raised when share classes are absent at runtime, only goes to the
        // local log. All other throwables are sent to IxriZaLogger.
        try {
            // Passes all three arguments unchanged to the same ShareManager singleton that share
            // and sharePhoto call.
            ShareManager.getInstance().onActivityResult(requestCode, resultCode, data);
        } catch (NoClassDefFoundError e) {
            LogUtil.e(Log.getStackTraceString(e));
        } catch (Throwable throwable) {
            IxriZaLogger.logError(throwable);
        }
    }

    /**
     * 分享链接。
     *
     * @param shareType             分享的平台类型，包括FACEBOOK、TWITTER、WHATSAPP、WECHATFRIENDS、
     *                              WECHATCIRCLES、INSTAGRAM、MORE。<br>
     *                              注：<br>
     *                              1.WECHATFRIENDS代表微信好友，WECHATCIRCLES代表微信朋友圈。
     * @param activity              分享所依附的页面
     * @param contentUrl            链接
     * @param contentTitle          title
     * @param contentDescription    内容
     * @param imageUrl              图片地址
     * @param shareBusinessNameTemp 二次分享时区分是哪一个分享业务类型，游戏自行维护常量
     * @param listener              回调
     *                              <ul><li> {@link ShareCallback#onShareFailed(int, String)}
     *                              </li></ul>
     */
    public static void share(int shareType, Activity activity, String contentUrl, String contentTitle, String contentDescription, String imageUrl, String shareBusinessNameTemp, ShareCallback listener) {

        // A null activity returns silently without calling the listener, whereas sharePhoto
        // reports ERROR_PARAMETER for the same case.
        if (activity == null) {
            return;
        }
        String platformName = getPlatformName(shareType);

        // A shareType of 4 (COPYLINK), 0 or 9 gets a null name, so the listener receives
        // ERROR_NOT_PLATFORM and nothing is shared or reported.
        if (TextUtils.isEmpty(platformName)) {
            if (listener != null) {
                listener.onShareFailed(ShareManager.ERROR_NOT_PLATFORM, "not platform");
            }
            return;
        }

        // The URL, title, description and image URL are not checked here. Null or empty values are
        // stored as given.
        ShareInfo shareInfo = new ShareInfo();
        // 1 表示链接分享
        shareInfo.setShareType(ShareInfo.SHARE_TYPE_LINK);
        shareInfo.setImageUrl(imageUrl);
        shareInfo.setTitle(contentTitle);
        shareInfo.setContent(contentDescription);
        shareInfo.setUrl(contentUrl);
        shareInfo.setShareBusinessName(shareBusinessNameTemp);
        try {
            // If share throws, the reportShare call below is skipped. The error is only logged, so
            // the listener is not told about the failure.
            ShareManager.getInstance().share(activity, platformName, shareInfo, listener);
            ReportProvider.reportShare();
        } catch (NoClassDefFoundError e) {
            LogUtil.e(Log.getStackTraceString(e));
        } catch (Throwable throwable) {
            IxriZaLogger.logError(throwable);
        }
    }

    /**
     * 分享图片
     *
     * @param shareType             分享的平台类型，包括FACEBOOK、TWITTER、WHATSAPP、WECHATFRIENDS、
     *                              WECHATCIRCLES、INSTAGRAM、MORE。<br>
     *                              注：<br>
     *                              1.WECHATFRIENDS代表微信好友，WECHATCIRCLES代表微信朋友圈。
     * @param activity              分享所依附的页面
     * @param sharePhotoAbsoluteUrl 分享图片的绝对路径，若本地图片不存在，可传入空字符串
     * @param sharePhotoBitmap      分享的图片Bitmap，与图片路径至少传入一个
     * @param shareContent          内容
     * @param shareBusinessNameTemp 二次分享时区分是哪一个分享业务类型，游戏自行维护常量
     * @param listener              回调
     *                              <ul><li> {@link ShareCallback#onShareFailed(int, String)}
     *                              </li></ul>
     */
    public static void sharePhoto(int shareType, Activity activity, String sharePhotoAbsoluteUrl, Bitmap sharePhotoBitmap, String shareContent, String shareBusinessNameTemp, ShareCallback listener) {
        // At least one image source is required. For example, path "" with bitmap null fails,
        // while path "" with a non-null bitmap goes ahead. The activity null check also fails
        // through the listener.
        if (activity == null || (TextUtils.isEmpty(sharePhotoAbsoluteUrl) && sharePhotoBitmap == null)) {
            if (listener != null) {
                listener.onShareFailed(ShareManager.ERROR_PARAMETER, "parameter exception");
            }
            return;
        }
        String platformName = getPlatformName(shareType);
        if (TextUtils.isEmpty(platformName)) {
            if (listener != null) {
                listener.onShareFailed(ShareManager.ERROR_NOT_PLATFORM, "not platform");
            }
            return;
        }
        ShareInfo shareInfo = new ShareInfo();
        // 2 表示图片分享
        shareInfo.setShareType(ShareInfo.SHARE_TYPE_PHOTO);
        // Both the path and the bitmap are stored even when both are given, and ShareManager
        // receives both.
        shareInfo.setImageAbsolutePath(sharePhotoAbsoluteUrl);
        shareInfo.setImageBitmap(sharePhotoBitmap);
        shareInfo.setContent(shareContent);
        shareInfo.setShareBusinessName(shareBusinessNameTemp);
        try {
            ShareManager.getInstance().share(activity, platformName, shareInfo, listener);
            ReportProvider.reportShare();
        } catch (NoClassDefFoundError e) {
            LogUtil.e(Log.getStackTraceString(e));
        } catch (Throwable throwable) {
            IxriZaLogger.logError(throwable);
        }
    }

    /*
     * 将分享平台常量转换为平台名称，不支持的平台返回null
     */

    private static String getPlatformName(int type) {
        // Starts as null, so COPYLINK and any value outside 1 to 8 fall through and return null.
        String platformName = null;
        switch (type) {
            case FACEBOOK:
                platformName = "facebook";
                break;
            case TWITTER:
                platformName = "twitter";
                break;
            case WHATSAPP:
                platformName = "whatsapp";
                break;
            case COPYLINK:
                break;
            case WECHATFRIENDS:
                platformName = "wxsession";
                break;
            case WECHATCIRCLES:
                platformName = "wxtimeline";
                break;
            case INSTAGRAM:
                platformName = "instagram";
                break;
            case MORE:
                platformName = "more";
                break;
            default:
                break;
        }
        return platformName;
    }
}
