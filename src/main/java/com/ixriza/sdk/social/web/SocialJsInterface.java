/*
 * Bridges JavaScript calls from a web page into native SDK features, and sends the results back to
 * the page as JSON. request() receives an action name and a JSON params string from the page,
 * parses them into a JsRequestDataWrapper and queues onReceiveJsRequest on a shared five-thread
 * pool. onReceiveJsRequest routes each action to a private handler or to a helper handler object.
 * Each handler fills the wrapper's response data and calls response(), which clears the request
 * params, serializes the wrapper and runs the page callback through MainThreadUtil. Image picking
 * is split across calls: chooseImage stores the pending request in two fields, and
 * onActivityResult with request code 8888 reads and clears them.
 */
package com.ixriza.sdk.social.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.ixriza.sdk.callback.account.OnCheckUserDeletionListener;
import com.ixriza.sdk.callback.account.OnGetUserVerifyTypeListener;
import com.ixriza.sdk.callback.share.ShareCallback;
import com.ixriza.sdk.callback.social.game.GameActionCallback;
import com.ixriza.sdk.callback.social.game.GameSupportAction;
import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.permission.OnPermissionResultListener;
import com.ixriza.sdk.component.util.AppUtil;
import com.ixriza.sdk.component.util.BitmapUtil;
import com.ixriza.sdk.component.util.DeviceUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.IxriZaPermission;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.core.provider.ShareProvider;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.core.util.DecryptUtil;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.core.util.OmtSimpleCache;
import com.ixriza.sdk.core.util.ThreadPool;
import com.ixriza.sdk.identifier.IxriZaIdentifier;
import com.ixriza.sdk.social.R;
import com.ixriza.sdk.social.faq.FAQManager;
import com.ixriza.sdk.social.game.GameCallbackManager;
import com.ixriza.sdk.social.handler.IMHandler;
import com.ixriza.sdk.social.handler.MultiImagesHandler;
import com.ixriza.sdk.social.handler.PermissionHandler;
import com.ixriza.sdk.social.handler.ReportHandler;
import com.ixriza.sdk.social.util.Base64ImageUtil;
import com.ixriza.sdk.social.util.Base64TextUtil;
import com.ixriza.sdk.social.util.ContentUriUtil;
import com.ixriza.sdk.social.util.DeviceInfoCollector;
import com.ixriza.sdk.social.util.ImageDownloadUtil;
import com.ixriza.sdk.social.util.LinkUtil;
import com.ixriza.sdk.social.util.MainThreadUtil;
import com.ixriza.sdk.social.util.MediaScanUtil;
import com.ixriza.sdk.social.web.model.ChooseWrapper;
import com.ixriza.sdk.social.web.model.EncryptWrapper;
import com.ixriza.sdk.social.web.model.ImageWrapper;
import com.ixriza.sdk.social.web.model.JsRequestDataWrapper;
import com.ixriza.sdk.social.web.model.LinkWrapper;
import com.ixriza.sdk.social.web.model.LocalStorageWrapper;
import com.ixriza.sdk.social.web.model.PackageWrapper;
import com.ixriza.sdk.social.web.model.PermissionWrapper;
import com.ixriza.sdk.social.web.model.ShareWrapper;
import com.ixriza.sdk.social.web.model.UploadWrapper;
import com.ixriza.sdk.social.web.upload.WebUploadFileUtil;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class SocialJsInterface extends JsInterface {

    public static final int FACEBOOK = 1;
    public static final int TWITTER = 2;
    public static final int WHATSAPP = 3;
    public static final int COPYLINK = 4;
    public static final int WECHATFRIENDS = 5;
    public static final int WECHATCIRCLES = 6;
    public static final int INSTAGRAM = 7;
    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    /**
     * Static, so all instances share these five worker threads. Several requests can run at once,
     * and their responses can reach the page in a different order from the calls.
     */
    private static ExecutorService mExecutorService = ThreadPool.newFixedThreadPool(
        "SocialJsInterface", 5);
    /**
     * The chooseImage request waiting for the picker result. It is set by chooseImage, read by
     * onChooseFile and reset by clearChoose. Only one pick can be pending: a second chooseImage
     * replaces the first before it answers.
     */
    private JsRequestDataWrapper mChooseJsRequestDataWrapper;
    /**
     * Picker settings for the pending choose. Its type is passed to openChooseCategory; when it is
     * null, onChooseFile returns without answering.
     */
    private ChooseWrapper mChooseWrapper;
    /**
     * Only used to build each ReportHandler. It stays null unless the traceId constructor was
     * used.
     */
    private String mTraceId;
    /**
     * Static cache of the app key, shared by all instances. getConfig fills it lazily and asks
     * IxriZaDaemonUtil again while it is still empty.
     */
    private static String APPKEY = "";
    /**
     * Created once per instance, so all four IM actions go through the same handler. Its responses
     * go back through this bridge.
     */
    private IMHandler imHandler = new IMHandler(new JsResponseHandler(this));
    /**
     * Reported to the page by getNativeInfo. It can only be set through the boolean constructor.
     */
    private boolean isPreload = false;
    private PermissionHandler permissionHandler = new PermissionHandler(
        new JsResponseHandler(this));
    /**
     * Evaluated once per instance. It picks the gallery-insert or file-save path in saveImage, the
     * copy-to-cache or path lookup in onChooseFile, and whether downImage runs a media scan.
     */
    private boolean isAndroidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    public SocialJsInterface() {
    }

    public SocialJsInterface(boolean isPreload) {
        this.isPreload = isPreload;
    }

    public SocialJsInterface(String traceId) {
        mTraceId = traceId;
    }

    /**
     * Entry point called by the WebView. It does no work here: each call is handed to the pool, so
     * slow handlers do not block the JavaScript bridge thread.
     */
    @JavascriptInterface
    public void request(final String action, final String params) {
        // An empty action, or params that JsRequestDataWrapper cannot parse, is dropped without
        // any callback. The page never gets a response for such calls.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        final JsRequestDataWrapper jsRequestDataWrapper = JsRequestDataWrapper.fromJson(params);
        if (jsRequestDataWrapper == null) {
            return;
        }
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    onReceiveJsRequest(action, jsRequestDataWrapper);
                }
            };
            // Scheduling failures, such as a rejected task, are only logged. The page gets no
            // reply in that case.
            mExecutorService.execute(runnable);
        } catch (Throwable e) {
            IxriZaLogger.logError(e);
        }
    }

    /**
     * Runs on a pool thread. Every branch hands the same wrapper to a handler, and that handler is
     * responsible for calling response. Actions that share a case, such as reportError and
     * reportInfo, receive the original action name so the handler can tell them apart.
     */
    protected void onReceiveJsRequest(String action, JsRequestDataWrapper jsRequestDataWrapper) {
        switch (action) {
            case "setPermission": {
                LogUtil.e("setpermission");
                permissionHandler.doRequest(action, jsRequestDataWrapper);
                break;
            }
            case "openGameMall": {
                openGameMall(jsRequestDataWrapper);
                break;
            }
            case "openEventCenter": {
                openGameEventCenter(jsRequestDataWrapper);
                break;
            }
            case "reportError":
            case "reportInfo": {
                // A new ReportHandler is built for each call and carries mTraceId. IMHandler and
                // PermissionHandler, by contrast, are fields reused across calls.
                new ReportHandler(new JsResponseHandler(this),mTraceId).doRequest(action, jsRequestDataWrapper);
                break;
            }
            case "share": {
                share(jsRequestDataWrapper);
                break;
            }
            case "openExternalLink": {
                openExtLink(jsRequestDataWrapper);
                break;
            }
            case "openLink": {
                openLink(jsRequestDataWrapper);
                break;
            }
            case "openGooglePlayLink": {
                openGooglePlayLink(jsRequestDataWrapper);
                break;
            }
            case "getServerConfig": {
                getServerConfig(jsRequestDataWrapper);
                break;
            }
            case "getGamePlayer": {
                getGamePlayer(jsRequestDataWrapper);
                break;
            }
            case "getNativeInfo": {
                getNativeInfo(jsRequestDataWrapper);
                break;
            }
            case "getSysSettings": {
                getSysSettings(jsRequestDataWrapper);
                break;
            }
            case "getGameSettings": {
                getGameSettings(jsRequestDataWrapper);
                break;
            }
            case "getGameInfos": {
                getGameInfos(jsRequestDataWrapper);
                break;
            }
            case "getUser": {
                getUser(jsRequestDataWrapper);
                break;
            }
            case "getUserVerifyType": {
                getUserVerifyType(jsRequestDataWrapper);
                break;
            }
            case "isPackageInstalled": {
                isPackageInstalled(jsRequestDataWrapper);
                break;
            }
            case "getConfig": {
                getConfig(jsRequestDataWrapper);
                break;
            }
            case "uploadImage": {
                uploadImage(jsRequestDataWrapper);
                break;
            }
            case "chooseImage": {
                chooseImage(jsRequestDataWrapper);
                break;
            }
            case "saveImage": {
                saveImage(jsRequestDataWrapper);
                break;
            }
            case "log": {
                logWebview(jsRequestDataWrapper);
                break;
            }
            case "closePage": {
                closePage(jsRequestDataWrapper);
                break;
            }
            case "requestPermission": {
                requestPermission(jsRequestDataWrapper);
                break;
            }
            case "requestSDCardPermission": {
                requestSDCardPermission(jsRequestDataWrapper);
                break;
            }
            case "requestSharePhotoPermission": {
                requestSharePhotoPermission(jsRequestDataWrapper);
                break;
            }
            case "requestSendPhotoPermission": {
                requestSendPhotoPermission(jsRequestDataWrapper);
                break;
            }
            case "localStorageSetItem": {
                setLocalStorageItem(jsRequestDataWrapper);
                break;
            }
            case "localStorageGetItem": {
                getLocalStorageItem(jsRequestDataWrapper);
                break;
            }
            case "localStorageRemoveItem": {
                removeLocalStorageItem(jsRequestDataWrapper);
                break;
            }
            case "isShowAid": {
                isShowAid(jsRequestDataWrapper);
                break;
            }
            case "checkUserDeletion": {
                checkUserDeletion(jsRequestDataWrapper);
                break;
            }
            case "getDevice": {
                getDevice(jsRequestDataWrapper);
                break;
            }
            case "chooseMultiImages":
            case "uploadMultiImages": {
                new MultiImagesHandler(
                        new JsResponseHandler(this))
                        .doRequest(action, jsRequestDataWrapper);
                break;
            }
            case "aesEncrypt": {
                aesEncrypt(jsRequestDataWrapper);
                break;
            }
            case "aesDecrypt": {
                aesDecrypt(jsRequestDataWrapper);
                break;
            }
            case "openIMSingleConversation":
            case "openIMAllConversations":
            case "setUpIMConnectServer":
            case "closeIMConnectServer": {
                imHandler.doRequest(action, jsRequestDataWrapper);
                break;
            }
            default: {
                // Unknown actions are still answered, with data {"error":"interface not exist"},
                // so the page's callback always fires for a well-formed but unsupported action.
                responseErrorInfo(jsRequestDataWrapper);
                break;
            }
        }
    }

    /**
     * Without an activity nothing is requested and the page gets no reply. Otherwise
     * SPermissionListener turns the outcome into a result/error response.
     */
    private void requestSharePhotoPermission(JsRequestDataWrapper jsRequestDataWrapper) {
        if (mActivity != null) {
            IxriZaPermission.requestSharePhotoPermission(mActivity,
                new SPermissionListener(jsRequestDataWrapper));
        }
    }

    private void requestSendPhotoPermission(JsRequestDataWrapper jsRequestDataWrapper) {
        if (mActivity != null) {
            IxriZaPermission.requestPhotoPermission(mActivity,
                new SPermissionListener(jsRequestDataWrapper));
        }
    }

    /**
     * Same flow as requestPermission, but there is no permission list to check. The request and
     * denied messages come from the page's params.
     */
    private void requestSDCardPermission(JsRequestDataWrapper jsRequestDataWrapper) {
        PermissionWrapper permissionWrapper = getPermissionWrapper(jsRequestDataWrapper);
        if (permissionWrapper == null) {
            return;
        }
        if (mActivity == null) {
            return;
        }
        IxriZaPermission.requestSDCardPermission(mActivity, permissionWrapper.getRequestMsg(),
            permissionWrapper.getDeniedMsg(), new SPermissionListener(jsRequestDataWrapper));
    }

    /**
     * The order of checks matters. Bad params and an empty permission list are answered with
     * result false, but a missing activity returns with no answer at all.
     */
    private void requestPermission(JsRequestDataWrapper jsRequestDataWrapper) {
        PermissionWrapper permissionWrapper = getPermissionWrapper(jsRequestDataWrapper);
        if (permissionWrapper == null) {
            return;
        }
        if (permissionWrapper.isPermissionsEmpty()) {
            responseBooleanResult(jsRequestDataWrapper, false, "permission empty");
            return;
        }
        if (mActivity == null) {
            return;
        }
        IxriZaPermission.requestPermission(mActivity, permissionWrapper.getRequestMsg(),
            permissionWrapper.getDeniedMsg(), new SPermissionListener(jsRequestDataWrapper),
            permissionWrapper.getPermissions());
    }

    /**
     * Returns null for params that do not parse into PermissionWrapper, and has already sent
     * {"result":false,"error":"permission params error"}. Callers must simply return on null.
     */
    private PermissionWrapper getPermissionWrapper(
        JsRequestDataWrapper jsRequestDataWrapper) {
        String params = jsRequestDataWrapper.getParams();
        PermissionWrapper permissionWrapper = GsonUtil
            .fromJsonStr(params, PermissionWrapper.class);
        if (permissionWrapper == null) {
            responseBooleanResult(jsRequestDataWrapper, false, "permission params error");
            return null;
        }
        return permissionWrapper;
    }

    /**
     * The page is answered with empty data after finish() is requested. Whether that answer is
     * delivered depends on hasBind() inside response.
     */
    private void closePage(JsRequestDataWrapper jsRequestDataWrapper) {
        if (mActivity != null) {
            mActivity.finish();
        }
        Map<String, Object> rspData = new HashMap<>();
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    /**
     * The game callback is looked up again on the main thread, because it may have been cleared
     * between this check and when the consumer runs. The activity is then closed with
     * GAME_ACTION_RESULT_CODE, so the starter can tell a game action from a normal close.
     */
    private void doGameAction(final GameSupportAction gameSupportAction) {
        if (GameCallbackManager.getInstance().getGameActionCallBack() != null) {
            MainThreadUtil.onMainThread().subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer integer) throws Exception {
                    GameActionCallback gameActionCallback = GameCallbackManager.getInstance()
                        .getGameActionCallBack();
                    if (gameActionCallback != null) {
                        gameActionCallback.action(gameSupportAction);
                    }
                }
            });
        }
        if (mActivity != null) {
            mActivity.setResult(SocialWebViewActivity.GAME_ACTION_RESULT_CODE);
            mActivity.finish();
        }
    }

    /**
     * Closes the page through doGameAction and then replies with empty data, the same pattern as
     * openGameMall.
     */
    private void openGameEventCenter(JsRequestDataWrapper jsRequestDataWrapper) {
        doGameAction(GameSupportAction.OpenEventCenter);
        Map<String, Object> rspData = new HashMap<>();
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    private void openGameMall(JsRequestDataWrapper jsRequestDataWrapper) {
        doGameAction(GameSupportAction.OpenGameMall);
        Map<String, Object> rspData = new HashMap<>();
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    /**
     * Reads one string from OmtSimpleCache and replies {"item": value}. Empty params, bad JSON, an
     * empty key or an exception in the cache all return without replying, so the page must
     * tolerate a missing callback.
     */
    private void getLocalStorageItem(JsRequestDataWrapper jsRequestDataWrapper) {
        String params = jsRequestDataWrapper.getParams();
        if (TextUtils.isEmpty(params)) {
            return;
        }
        LocalStorageWrapper localStorageWrapper = GsonUtil
            .fromJsonStr(params, LocalStorageWrapper.class);
        if (localStorageWrapper == null) {
            return;
        }
        String key = localStorageWrapper.getKey();
        if (TextUtils.isEmpty(key)) {
            return;
        }
        try {
            String value = OmtSimpleCache.get(IxriZaCore.getApplicationContext()).getAsString(key);
            response(jsRequestDataWrapper, "item", value);
        } catch (Exception ignore) {
        }
    }

    /**
     * Unlike the getter, this always replies with empty data once the params parse, even when the
     * key is empty or the remove throws.
     */
    private void removeLocalStorageItem(JsRequestDataWrapper jsRequestDataWrapper) {
        String params = jsRequestDataWrapper.getParams();
        if (TextUtils.isEmpty(params)) {
            return;
        }
        LocalStorageWrapper localStorageWrapper = GsonUtil
            .fromJsonStr(params, LocalStorageWrapper.class);
        if (localStorageWrapper == null) {
            return;
        }
        String key = localStorageWrapper.getKey();
        if (!TextUtils.isEmpty(key)) {
            try {
                OmtSimpleCache.get(IxriZaCore.getApplicationContext()).remove(key);
            } catch (Exception ignore) {
            }
        }
        Map<String, Object> rspData = new HashMap<>();
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    /**
     * Stores only when both key and item are non-empty, so an empty item cannot be used to clear a
     * key; removeLocalStorageItem does that. It replies with empty data whether or not anything
     * was stored.
     */
    private void setLocalStorageItem(JsRequestDataWrapper jsRequestDataWrapper) {
        String params = jsRequestDataWrapper.getParams();
        if (TextUtils.isEmpty(params)) {
            return;
        }
        LocalStorageWrapper localStorageWrapper = GsonUtil
            .fromJsonStr(params, LocalStorageWrapper.class);
        if (localStorageWrapper == null) {
            return;
        }
        String key = localStorageWrapper.getKey();
        String item = localStorageWrapper.getItem();
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(item)) {
            try {
                OmtSimpleCache.get(IxriZaCore.getApplicationContext()).put(key, item);
            } catch (Exception ignore) {
            }
        }
        Map<String, Object> rspData = new HashMap<>();
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    /**
     * Debug aid that is active only outside release HTTP mode. It shows the raw params in a dialog
     * on the main thread and never replies to the page.
     */
    private void logWebview(JsRequestDataWrapper jsRequestDataWrapper) {
        if (!IxriZaCore.isHttpEnvironmentReleaseMode() && jsRequestDataWrapper != null) {
            final String params = jsRequestDataWrapper.getParams();
            MainThreadUtil.onMainThread().subscribe(new Consumer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    if (mActivity == null) {
                        return;
                    }
                    // A dialog needs an activity context. When the page has no activity the
                    // message is dropped.
                    new android.app.AlertDialog.Builder(mActivity)
                        .setTitle("Webview调试")
                        .setMessage(params + "")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {

                }
            });

        }
    }

    /**
     * Maps the page's share type number to the platform string ShareProvider expects. For example,
     * TWITTER (2) gives "twitter". COPYLINK (4) and any unlisted value give null, and share then
     * returns without replying.
     */
    public static String getSharePlatform(int shareConfig) {
        String platform = null;
        switch (shareConfig) {
            case TWITTER:
                platform = "twitter";
                break;
            case FACEBOOK:
                platform = "facebook";
                break;
            case WHATSAPP:
                platform = "whatsapp";
                break;
            case INSTAGRAM:
                platform = "instagram";
                break;
            case WECHATFRIENDS:
                platform = "wxsession";
                break;
            case WECHATCIRCLES:
                platform = "wxtimeline";
                break;
            default:
                break;
        }
        return platform;
    }

    /**
     * The state must be stored before the permission prompt, because the picker result arrives
     * later through onActivityResult. The permission is requested with the application context,
     * not the activity.
     */
    private void chooseImage(JsRequestDataWrapper jsRequestDataWrapper) {
        mChooseJsRequestDataWrapper = jsRequestDataWrapper;
        mChooseWrapper = new ChooseWrapper();
        mChooseWrapper.setType("image/*");

        IxriZaPermission
            .requestPhotoPermission(IxriZaCore.getApplicationContext(), new OnPermissionResultListener() {
                @Override
                public void onGranted() {
                    openChooseCategory(mChooseWrapper.getType());
                }

                @Override
                public void onDenied(List<String> deniedPermissions) {
                    // A denial clears the pending pick without replying to the page.
                    clearChoose();
                }
            });
    }

    /**
     * A uri whose lowercase form starts with "http" (which covers "https") is downloaded. Anything
     * else is treated as base64 image text. Missing params or an empty uri are answered with
     * result false before any permission prompt.
     */
    private void saveImage(final JsRequestDataWrapper jsRequestDataWrapper) {
        String params = jsRequestDataWrapper.getParams();
        final ImageWrapper imageWrapper = GsonUtil.fromJsonStr(params, ImageWrapper.class);
        if (imageWrapper == null || TextUtils.isEmpty(imageWrapper.getUri())) {
            responseBooleanResult(jsRequestDataWrapper, false, "save image params error");
            return;
        }

        final Context applicationContext = IxriZaCore.getApplicationContext();
        IxriZaPermission.requestSavePhotoPermission(applicationContext, new OnPermissionResultListener() {
            @Override
            public void onGranted() {
                String url = imageWrapper.getUri();
                String lowerCaseUrl = url.toLowerCase();
                if (lowerCaseUrl.startsWith(HTTP) || lowerCaseUrl.startsWith(HTTPS)) {
                    downImage(applicationContext, url, jsRequestDataWrapper);
                } else {
                    if (isAndroidQ) {
                        base64StringToImageForQ(applicationContext, url, jsRequestDataWrapper);
                    } else {
                        base64StringToImage(applicationContext, url, jsRequestDataWrapper);
                    }
                }
            }

            @Override
            public void onDenied(List<String> list) {
                responseBooleanResult(jsRequestDataWrapper, false, "permission denied");
            }
        });
    }

    /**
     * The image is downloaded into DEFAULT_SAVE_IMAGE_DIR under the current time in milliseconds
     * as its name, for example "1700000000000". On success the reply is {"path", "contentPath",
     * "result": true}. A missing file or a download error replies with result false.
     */
    public void downImage(final Context context, String url, final JsRequestDataWrapper jsRequestDataWrapper) {
        ImageDownloadUtil.download(context, url,
            WebConstants.DEFAULT_SAVE_IMAGE_DIR,
            System.currentTimeMillis() + "").subscribe(new Consumer<String>() {
            @Override
            public void accept(String path) throws Exception {
                File file = new File(path);
                if (!file.exists()) {
                    responseBooleanResult(jsRequestDataWrapper, false, "download image failed");
                } else {
                    Map<String, Object> imagePathMap = getImagePathMap(path);
                    if (imagePathMap == null) {
                        responseBooleanResult(jsRequestDataWrapper, false, "get image path failed");
                        return;
                    }
                    imagePathMap.put("result", Boolean.TRUE);
                    jsRequestDataWrapper.setRspData(imagePathMap);
                    response(jsRequestDataWrapper);

                    // On Q and later the media scan is skipped. The reply has already been sent
                    // before the scan runs.
                    if (!isAndroidQ) {
                        MediaScanUtil.scanImage(context, path);
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                responseBooleanResult(jsRequestDataWrapper, false, "download image failed");
            }
        });
    }

    /**
     * Used before Q. It decodes the base64 text into a file named after the current milliseconds,
     * replies with its path maps, then asks the media scanner to index it. A null file or any
     * exception replies with result false and the text "base64String to image error".
     */
    public void base64StringToImage(Context context, String base64String, final JsRequestDataWrapper jsRequestDataWrapper) {
        try {
            File file = Base64ImageUtil.saveToFile(base64String,
                WebConstants.DEFAULT_SAVE_IMAGE_DIR,
                System.currentTimeMillis() + "");
            if (file == null){
                responseBooleanResult(jsRequestDataWrapper, false, "base64String to image error");
                return;
            }
            String path = file.getAbsolutePath();
            Map<String, Object> imagePathMap = getImagePathMap(path);
            if (imagePathMap == null) {
                responseBooleanResult(jsRequestDataWrapper, false, "get image path failed");
                return;
            }
            imagePathMap.put("result", Boolean.TRUE);
            jsRequestDataWrapper.setRspData(imagePathMap);
            response(jsRequestDataWrapper);
            MediaScanUtil.scanImage(context, path);
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
            responseBooleanResult(jsRequestDataWrapper, false, "base64String to image error");
            return;
        }
    }

    /**
     * Used on Q and later. The image goes straight into the gallery and comes back as a Uri, and
     * its getPath() is reported as "path". No media scan is needed on this path.
     */
    public void base64StringToImageForQ(Context context, String base64String, final JsRequestDataWrapper jsRequestDataWrapper) {
        try {
            Uri uri = Base64ImageUtil.saveToGallery(context,
                base64String,
                                            System.currentTimeMillis()+"");
            if (uri == null){
                responseBooleanResult(jsRequestDataWrapper, false, "base64String to image error");
                return;
            }
            String path = uri.getPath();
            Map<String, Object> imagePathMap = getImagePathMap(path);
            if (imagePathMap == null) {
                responseBooleanResult(jsRequestDataWrapper, false, "get image path failed");
                return;
            }
            imagePathMap.put("result", Boolean.TRUE);
            jsRequestDataWrapper.setRspData(imagePathMap);
            response(jsRequestDataWrapper);
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
            responseBooleanResult(jsRequestDataWrapper, false, "base64String to image error");
            return;
        }
    }

    /**
     * Resets both pick fields so a later onActivityResult with 8888 is ignored.
     */
    private void clearChoose() {
        mChooseJsRequestDataWrapper = null;
        mChooseWrapper = null;
    }

    /**
     * Validates the url and path, shrinks the image into bytes, then posts them with the page's
     * extra params. The server's reply string is parsed to a map and returned under "data" along
     * with result true.
     */
    private void uploadImage(final JsRequestDataWrapper jsRequestDataWrapper) {
        String params = jsRequestDataWrapper.getParams();
        final UploadWrapper uploadWrapper = GsonUtil
            .fromJsonStr(params, UploadWrapper.class);
        if (uploadWrapper == null || TextUtils.isEmpty(uploadWrapper.getUrl()) ||
            TextUtils.isEmpty(uploadWrapper.getPath())) {
            responseBooleanResult(jsRequestDataWrapper, false, "upload image params error");
            return;
        }
        int maxWidth = uploadWrapper.getWidth();
        int maxHeight = uploadWrapper.getHeight();
        // If either limit is zero, both are replaced. For example, width 800 with height 0 becomes
        // 1280x1280, not 800x1280.
        if (maxWidth == 0 || maxHeight == 0) {
            maxWidth = 1280;
            maxHeight = 1280;
        }
        int maxSize = 307200;
        // A null buffer, meaning the image at path could not be read or shrunk, is answered with
        // result false before any network call.
        final byte[] buf = BitmapUtil.getBytes(uploadWrapper.getPath(), maxWidth, maxHeight, maxSize);
        if (buf == null) {
            responseBooleanResult(jsRequestDataWrapper, false, "bitmap optimize failed");
            return;
        }

        IxriZaHttp.execute(new IAsyncObservableGenerator<SdkHttpResult>() {

            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return WebUploadFileUtil.uploadFile(uploadWrapper.getUrl(),
                    uploadWrapper.getParams(), buf);
            }
        }, new SdkHttpResultObserver() {

            @Override
            protected void onSuccess(String result) throws Exception {
                Map<String, Object> rspData = new HashMap<>();
                rspData.put("result", Boolean.TRUE);
                rspData.put("data", GsonUtil.parseToMap(result));
                jsRequestDataWrapper.setRspData(rspData);
                response(jsRequestDataWrapper);
            }

            @Override
            protected void onFailed(Throwable e) {
                // The base observer's failure handling runs first, then the page gets result false
                // with the text "upload image failed".
                super.onFailed(e);

                responseBooleanResult(jsRequestDataWrapper, false, "upload image failed");
            }
        });
    }


    /**
     * Replies {"isPreload": true|false} from the flag given at construction.
     */
    private void getNativeInfo(JsRequestDataWrapper jsRequestDataWrapper) {
        Map<String, Object> result = new HashMap<>();
        result.put("isPreload", isPreload);
        jsRequestDataWrapper.setRspData(result);
        response(jsRequestDataWrapper);
    }

    /**
     * The server config JSON is escaped, parsed into a map and sent as the whole response data.
     * getGameInfos, getSysSettings and getGameSettings all return this same payload.
     */
    private void getServerConfig(JsRequestDataWrapper jsRequestDataWrapper) {
        Map<String, Object> configMap = GsonUtil
            .parseToMap(GsonUtil.escape(ServerConfigManager.getInstance().getServerConfigJsonStr()));
        jsRequestDataWrapper.setRspData(configMap);
        response(jsRequestDataWrapper);
    }

    /**
     * Builds the client identity snapshot. Note that "originalId" and "sdid" are both filled from
     * getSdId(), while "deviceId" comes from getDeviceId().
     */
    private void getConfig(JsRequestDataWrapper jsRequestDataWrapper) {
        Map<String, Object> configWrapper = new HashMap<>();
        configWrapper.put("clientVersion", IxriZaCore.getSdkVersion());
        configWrapper
                .put("originalId", IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdId());
        configWrapper
                .put("deviceId", IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getDeviceId());
        configWrapper
                .put("sdid", IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdId());
        configWrapper.put("gameVersion", IxriZaCore.getGameVersion());
        configWrapper.put("appVersion", IxriZaCore.getAppVersion());
        configWrapper.put("appId", IxriZaCore.getGameAppId());
        // The key is read once and then served from the static field. An empty result is retried
        // on the next call.
        if (TextUtils.isEmpty(APPKEY)) {
            APPKEY = IxriZaDaemonUtil.getOriginAppKey();
        }
        configWrapper.put("appKey", APPKEY);
        configWrapper.put("platform", DeviceUtil.getOS());
        configWrapper.put("deviceLang", DeviceUtil.getDeviceLanguage());
        configWrapper.put("appLang", IxriZaCore.getGameLanguageStr());
        configWrapper.put("appName",
                AppUtil.getAppName(IxriZaCore.getApplicationContext()));
        configWrapper.put("packageName", IxriZaCore.getApplicationContext().getPackageName());
        configWrapper.put("channel", IxriZaCore.getGameChannel());
        jsRequestDataWrapper.setRspData(configWrapper);
        response(jsRequestDataWrapper);
    }

    private void getGameInfos(JsRequestDataWrapper jsRequestDataWrapper) {
        getServerConfig(jsRequestDataWrapper);
    }

    private void getSysSettings(JsRequestDataWrapper jsRequestDataWrapper) {
        getServerConfig(jsRequestDataWrapper);
    }

    private void getGameSettings(JsRequestDataWrapper jsRequestDataWrapper) {
        getServerConfig(jsRequestDataWrapper);
    }

    /**
     * Prefers the activity as context and falls back to the application context. Each key of the
     * collected JSONObject is copied into the reply. An exception part-way through is logged, and
     * the keys copied so far are still sent.
     */
    private void getDevice(JsRequestDataWrapper jsRequestDataWrapper) {
        Map<String, Object> result = new HashMap<>();
        try {
            Context context = mActivity != null ? mActivity : IxriZaCore.getApplicationContext();
            JSONObject app = new DeviceInfoCollector().collect(context);

            Iterator iterator = app.keys();
            while (iterator.hasNext()){
                String key = (String)iterator.next();
                result.put(key, app.get(key));

            }
        } catch (Exception e) {
            IxriZaLogger.logError(e);
        }
        jsRequestDataWrapper.setRspData(result);
        response(jsRequestDataWrapper);
    }


    /**
     * When the request's encode flag is true, playerName is sent as plain text. Otherwise it is
     * sent as Base64 of its UTF-8 bytes. "ext" is the player extension JSON, escaped and parsed to
     * a map.
     */
    private void getGamePlayer(JsRequestDataWrapper jsRequestDataWrapper) {
        Map<String, Object> playerInfo = new HashMap<>();
        if (jsRequestDataWrapper.isEncode()) {
            playerInfo.put("playerName", IxriZaCore.getGamePlayerName());
        } else {
            playerInfo.put("playerName", Base64TextUtil.encode(Base64TextUtil.toUtf8Bytes(IxriZaCore.getGamePlayerName())));
        }
        playerInfo.put("playerId", IxriZaCore.getGamePlayerId());
        playerInfo.put("serverId", IxriZaCore.getGameServerId());
        playerInfo.put("ext", GsonUtil.parseToMap(GsonUtil.escape(IxriZaCore.getGamePlayerExtension())));
        jsRequestDataWrapper.setRspData(playerInfo);
        response(jsRequestDataWrapper);
    }

    /**
     * userId and sessionId are always plain. "info" is the account map itself when isEncode() is
     * true, or Base64 of that map's UTF-8 JSON text when it is false.
     */
    private void getUser(JsRequestDataWrapper jsRequestDataWrapper) {
        Map<String, Object> rspData = new HashMap<>();
        rspData.put("userId", AccountProvider.getUserId());
        rspData.put("sessionId", AccountProvider.getSessionId());
        Map<String, Object> userInfoMap = AccountProvider.getLoginAccountInfoMap();
        if (jsRequestDataWrapper.isEncode()) {
            rspData.put("info", userInfoMap);
        } else {
            rspData.put("info", Base64TextUtil.encode(Base64TextUtil.toUtf8Bytes(GsonUtil.toJsonStr(userInfoMap))));
        }
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    /**
     * Bad params, an empty url or an unmapped type return without replying. Sharing runs on the
     * main thread and needs an activity. Only a successful share replies to the page, with result
     * true.
     */
    private void share(final JsRequestDataWrapper jsRequestDataWrapper) {
        String params = jsRequestDataWrapper.getParams();
        final ShareWrapper shareWrapper = GsonUtil.fromJsonStr(params, ShareWrapper.class);
        if (shareWrapper == null || TextUtils.isEmpty(shareWrapper.getUrl())) {
            return;
        }
        final String platform = getSharePlatform(shareWrapper.getType());
        if (platform == null) {
            LogUtil.d("IxriZaShare:SharePlatform could not be null!");
            return;
        }

        MainThreadUtil.onMainThread().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (mActivity == null){
                    return;
                }
                ShareProvider.share(mActivity, platform, shareWrapper.toShareInfo(), new ShareCallback() {
                    @Override
                    public void onShareSuccess() {
                        responseBooleanResult(jsRequestDataWrapper, true, "");
                        if (mActivity != null) {
                            ToastUtil.showToastShort(mActivity, R.string.sdk_share_success_message);
                        }
                    }

                    @Override
                    public void onShareFailed(int code, String message) {
                        if (mActivity != null) {
                            // Failure code 3 skips the failure toast. Every other failure code
                            // shows it, and no failure replies to the page.
                            if (code == 3) {
                                return;
                            }
                            ToastUtil.showToastShort(mActivity, R.string.sdk_share_failure_message);
                        }
                    }

                    @Override
                    public void onShareUnknownResult() {
                        // do nothing
                    }

                    @Override
                    public void onShareCancel() {
                        // do nothing
                    }
                });
            }
        });

    }

    /**
     * Params that do not parse become an empty map. The reply is whatever map AccountProvider
     * passes to the listener, sent only when that listener fires. mActivity is passed even when it
     * is null.
     */
    private void checkUserDeletion(final JsRequestDataWrapper jsRequestDataWrapper) {
        String params = jsRequestDataWrapper.getParams();
        Map<String, Object> paramsMap = GsonUtil.parseToMapWithTypeToken(params);
        if (paramsMap == null) {
            paramsMap = new HashMap<>();
        }
        AccountProvider.checkUserDeletion(mActivity, paramsMap, new OnCheckUserDeletionListener() {
            @Override
            public void onCheckUserDeletion(Map<String, Object> map) {
                jsRequestDataWrapper.setRspData(map);
                response(jsRequestDataWrapper);
            }
        });
    }

    /**
     * Same flow as checkUserDeletion: unparsable params become an empty map, and the listener's
     * map is returned unchanged as the response data.
     */
    private void getUserVerifyType(final JsRequestDataWrapper jsRequestDataWrapper) {
        String params = jsRequestDataWrapper.getParams();
        Map<String, Object> paramsMap = GsonUtil.parseToMapWithTypeToken(params);
        if (paramsMap == null) {
            paramsMap = new HashMap<>();
        }
        AccountProvider.getUserVerifyType(mActivity, paramsMap, new OnGetUserVerifyTypeListener() {
            @Override
            public void onGetUserVerifyType(Map<String, Object> map) {
                jsRequestDataWrapper.setRspData(map);
                response(jsRequestDataWrapper);
            }
        });
    }

    /**
     * Any missing input returns with no reply. When there is no activity, the store page is not
     * opened, but the page is still answered with empty data.
     */
    private void openGooglePlayLink(JsRequestDataWrapper jsRequestDataWrapper) {
        if (jsRequestDataWrapper == null) {
            return;
        }
        String params = jsRequestDataWrapper.getParams();
        if (TextUtils.isEmpty(params)) {
            return;
        }
        LinkWrapper linkWrapper = GsonUtil.fromJsonStr(params, LinkWrapper.class);
        if (linkWrapper == null || TextUtils.isEmpty(linkWrapper.getLink())) {
            return;
        }
        if (mActivity != null) {
            AppUtil.goToGooglePlayByLink(mActivity, linkWrapper.getLink());
        }
        Map<String, Object> rspData = new HashMap<>();
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    /**
     * Opens the link through LinkUtil.openInWebView and replies with empty data. Empty params, bad
     * JSON or an empty link return silently.
     */
    private void openLink(JsRequestDataWrapper jsRequestDataWrapper) {
        String params = jsRequestDataWrapper.getParams();
        if (TextUtils.isEmpty(params)) {
            return;
        }
        LinkWrapper linkWrapper = GsonUtil.fromJsonStr(params, LinkWrapper.class);
        if (linkWrapper == null || TextUtils.isEmpty(linkWrapper.getLink())) {
            return;
        }
        LinkUtil.openInWebView(linkWrapper.getLink());
        Map<String, Object> rspData = new HashMap<>();
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    /**
     * Same checks as openLink but opens the link with LinkUtil.openInBrowser. The empty-params
     * check is left to GsonUtil parsing.
     */
    private void openExtLink(JsRequestDataWrapper jsRequestDataWrapper) {
        String params = jsRequestDataWrapper.getParams();
        final LinkWrapper linkWrapper = GsonUtil.fromJsonStr(params, LinkWrapper.class);
        if (linkWrapper == null || TextUtils.isEmpty(linkWrapper.getLink())) {
            return;
        }
        LinkUtil.openInBrowser(linkWrapper.getLink());
        Map<String, Object> rspData = new HashMap<>();
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    private void openChooseCategory(String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (TextUtils.isEmpty(type)) {
            type = "*/*";
        }
        intent.setType(type);
        if (mActivity != null) {
            mActivity.startActivityForResult(intent, 8888);
        }
    }

    /**
     * Replies result false for missing params, an empty package name or no activity. Otherwise it
     * replies with the real installed check, always with an empty error string.
     */
    private void isPackageInstalled(JsRequestDataWrapper jsRequestDataWrapper) {
        String params = jsRequestDataWrapper.getParams();
        final PackageWrapper packageWrapper = GsonUtil.fromJsonStr(params, PackageWrapper.class);
        boolean result = false;
        if (packageWrapper != null && !TextUtils.isEmpty(packageWrapper.getPackageName())) {
            if (mActivity != null) {
                result = AppUtil.isPackageInstalled(mActivity, packageWrapper.getPackageName());
            }
        }
        responseBooleanResult(jsRequestDataWrapper, result, "");
    }

    private void isShowAid(JsRequestDataWrapper jsRequestDataWrapper) {
        response(jsRequestDataWrapper, "isShowAid", FAQManager.getInstance().IsShowAid());
    }

    /**
     * Common shape for yes/no answers: {"result": result, "error": errorStr}. A null wrapper is
     * ignored.
     */
    private void responseBooleanResult(JsRequestDataWrapper jsRequestDataWrapper, boolean result, String errorStr) {
        if (jsRequestDataWrapper == null) {
            return;
        }

        Map<String, Object> rspData = new HashMap<>();
        rspData.put("result", result);
        rspData.put("error", errorStr);
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    /**
     * Reached only from the default branch of onReceiveJsRequest, where the wrapper has already
     * been checked as non-null in request.
     */
    private void responseErrorInfo(JsRequestDataWrapper jsRequestDataWrapper) {
        Map<String, Object> rspData = new HashMap<>();
        rspData.put("error", "interface not exist");
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    /**
     * ShareProvider sees every result, including cancels, before the cancel check, so share flows
     * still complete. A cancelled pick returns early without clearing the pending choose fields;
     * the next chooseImage replaces them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            ShareProvider.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }
            if (requestCode == 8888) {
                onChooseFile(data);
            }
        } catch (Exception e) {
            IxriZaLogger.logError(e);
        }
    }

    /**
     * Ignores results when no pick is pending or the intent has no data. On Q and later the
     * content is copied into the cache and that copy's path is used; before Q the file path is
     * resolved from the Uri. If no path can be obtained, the pick is cleared without replying.
     */
    private void onChooseFile(Intent data) {
        if (mChooseJsRequestDataWrapper == null) {
            return;
        }
        if (mChooseWrapper == null) {
            return;
        }

        if (data == null || data.getData() == null) {
            return;
        }
        Map<String, Object> imagePathMap = null;
        if (isAndroidQ) {
            imagePathMap = getImagePathMap(ContentUriUtil.copyToCache(IxriZaCore.getApplicationContext(),data.getData()));
        } else {
            imagePathMap = getImagePathMap(BitmapUtil.getPath(IxriZaCore.getApplicationContext(), data.getData()));
        }
        if (imagePathMap == null) {
            clearChoose();
            return;
        }
        mChooseJsRequestDataWrapper.setRspData(imagePathMap);
        response(mChooseJsRequestDataWrapper);
        clearChoose();
    }

    private Map<String, Object> getImageUriMap(Uri uri) {
        if (uri == null){
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("path", uri);
        result.put("contentPath", "social-web-image://" + uri.toString());
        return result;
    }

    private Map<String, Object> getImagePathMap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("path", path);
        result.put("contentPath", "social-web-image://" + path);
        return result;
    }

    private Map<String, Object> getImagePathMap(String webView2Path,Uri uri) {
        if (TextUtils.isEmpty(webView2Path)) {
            return null;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("path", webView2Path);
        result.put("contentPath", "social-web-image://" + webView2Path);
        result.put("uri", uri);
        return result;
    }

    /**
     * Wraps a single key/value as the whole response data, for example {"item": value}, and
     * replaces any data already set on the wrapper.
     */
    public void response(JsRequestDataWrapper jsRequestDataWrapper, String key, Object value) {
        if (jsRequestDataWrapper == null) {
            return;
        }

        Map<String, Object> rspData = new HashMap<>();
        rspData.put(key, value);
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    /**
     * Does nothing unless the base class reports a bound page. The request params are nulled
     * before serializing, so the reply does not echo the page's input; this changes the wrapper
     * itself. A null wrapper sends "{}". The JavaScript call is scheduled through MainThreadUtil,
     * and scheduling errors are swallowed.
     */
    public void response(final JsRequestDataWrapper jsRequestDataWrapper) {
        if (!hasBind()) {
            return;
        }

        final String params;
        if (jsRequestDataWrapper == null) {
            params = "{}";
        } else {
            jsRequestDataWrapper.setParams(null);
            params = jsRequestDataWrapper.toJson();
        }
        MainThreadUtil.onMainThread().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                runJs(RESPONSE_JS_FUNCTION, params);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {

            }
        });

    }

    @Override
    public String getJsInterfaceName() {
        // Always "social", whichever constructor was used.
        return "social";
    }

    /**
     * The key and IV are read from string resources and turned into bytes with the platform
     * default charset. If the params do not parse, a null input is passed to DecryptUtil. The
     * result is returned under "orignalString", spelled as the page expects.
     */
    private void aesDecrypt(JsRequestDataWrapper jsRequestDataWrapper) {
        final EncryptWrapper encryptWrapper = GsonUtil.fromJsonStr(jsRequestDataWrapper.getParams(), EncryptWrapper.class);
        Map<String, Object> rspData = new HashMap<>();
        String key = IxriZaCore.getApplication().getString(R.string.aes_key);
        String iv = IxriZaCore.getApplication().getString(R.string.aes_iv);
        String decryptStr = DecryptUtil.aesDecrypt(encryptWrapper == null ? null : encryptWrapper.getEncryedString(), key.getBytes(), iv.getBytes());
        rspData.put("orignalString", decryptStr);
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }

    /**
     * Mirror of aesDecrypt. It reads "orignalString" from the params, encrypts it with the same
     * resource key and IV, and replies under "encryedString".
     */
    private void aesEncrypt(JsRequestDataWrapper jsRequestDataWrapper) {
        final EncryptWrapper encryptWrapper = GsonUtil.fromJsonStr(jsRequestDataWrapper.getParams(), EncryptWrapper.class);
        Map<String, Object> rspData = new HashMap<>();
        String key = IxriZaCore.getApplication().getString(R.string.aes_key);
        String iv = IxriZaCore.getApplication().getString(R.string.aes_iv);
        String encryptStr = DecryptUtil.aesEncrypt(encryptWrapper == null ? null : encryptWrapper.getOrignalString(), key.getBytes(), iv.getBytes());
        rspData.put("encryedString", encryptStr);
        jsRequestDataWrapper.setRspData(rspData);
        response(jsRequestDataWrapper);
    }


    /**
     * Turns a permission outcome into a boolean reply for the request it was created with: granted
     * gives result true with an empty error, and denied gives result false with "permission
     * denied".
     */
    private class SPermissionListener implements OnPermissionResultListener {

        private JsRequestDataWrapper mJsRequestDataWrapper;

        private SPermissionListener(JsRequestDataWrapper jsRequestDataWrapper) {
            mJsRequestDataWrapper = jsRequestDataWrapper;
        }

        @Override
        public void onGranted() {
            responseBooleanResult(mJsRequestDataWrapper, true, "");
        }

        @Override
        public void onDenied(List<String> deniedPermissions) {
            responseBooleanResult(mJsRequestDataWrapper, false, "permission denied");
        }
    }
}
