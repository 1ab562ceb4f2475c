package com.ixriza.sdk.social.web;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.util.NetWorkUtil;
import com.ixriza.sdk.component.preload.SonicEngine;
import com.ixriza.sdk.component.preload.SonicSession;
import com.ixriza.sdk.component.util.BitmapUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.ScreenUtil;
import com.ixriza.sdk.component.util.StringUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.core.serverconfig.WebResourcePreloadConfig;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.core.util.LanguageUtil;
import com.ixriza.sdk.core.widget.activity.BaseActivity;
import com.ixriza.sdk.social.R;
import com.ixriza.sdk.social.helper.NotchScreenHelper;
import com.ixriza.sdk.social.helper.WebViewCloseReporter;
import com.ixriza.sdk.social.gamesupport.lottery.LotteryJsInterface;
import com.ixriza.sdk.social.web.model.H5LoadResourceErrorEntity;
import com.ixriza.sdk.social.web.model.H5TraceEntity;
import com.ixriza.sdk.social.web.model.OmtHtmlHeaderMetaModel;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SocialWebViewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra holding the page address; read once in onCreateActivity and then used for
     * loading, header detection, preload matching and every report.
     */
    public static final String KEY_URL = "Url";
    // 彩票游戏
    public static final String KEY_IS_LOTTERY = "IsLotterry";
    // 彩票游戏的requestCode
    public static int LOTTERY_REQUEST_CODE = 0x000B;
    // 彩票游戏完成后result code
    public static int GAME_ACTION_RESULT_CODE = 0x0016;
    /**
     * Result values handed to report(); doOnPageFinished sends RESULT_FAILE when mErrorLoad is set
     * and RESULT_OK otherwise.
     */
    private static final int RESULT_FAILE = 0; // 失败
    private static final int RESULT_OK = 1; // 成功
    private static final int RESULT_CANCEL = 2; // 点击取消
    /**
     * URL prefixes that shouldOverrideUrlLoading sends to the system as an ACTION_VIEW intent
     * instead of loading them in the WebView; matching is a plain startsWith.
     */
    private static final String[] DEEPLINK_SCHEME = new String[]{"fb://"};
    /**
     * Bridge chosen by getJsInterface, bound after the clients are set and unbound in onDestroy;
     * it also receives forwarded activity results. It stays null when the layout fails to inflate
     * or there is no network, since setup returns before it is assigned.
     */
    protected IJsInterface mJsInterface;
    /**
     * 页面支持了 ixriza sdk 后 html header meta 的 parse javascript 执行结束监听器等待时间
     * 超过该时间页面内的 javascript 不应该再调用该接口
     */
    private static int META_JS_PARSE_WATCHER_INTERVAL_TIME = 3 * 1000;
    protected String mUrl;
    private TextView mWebViewHeaderTitle;
    private ProgressBar mLoadProgressBar;
    private SocialWebView mWebView;
    private boolean mIsLottery = false;
    private ViewGroup mWebViewContainer;
    private ViewGroup mLoadStatusContainer;
    private TextView mLoadStatusText;
    private ViewGroup mWebViewErrorContainer;
    private ViewGroup mWebViewHeaderContainer;

    /**
     * Computed once in onCreateActivity from the URL; it selects the layout and gates the header
     * fade in hideHeader.
     */
    private boolean shouldHideHeader;
    /**
     * Set when a main-frame load fails or the received title contains "available" or "error";
     * cleared in every onPageStarted so each navigation starts clean, and read by doOnPageFinished
     * to choose the error view and the reported result.
     */
    private boolean mErrorLoad = false;
    private WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only the first progress callback is recorded: once the time is positive it is kept,
            // so the value marks when loading first reported progress and is not reset by later
            // navigations in this activity.
            if (nativeLoadingStartTime <= 0) {
                nativeLoadingStartTime = System.currentTimeMillis();
            }
            mLoadProgressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (StringUtil.isEmpty(title)) {
                return;
            }
            // Titles containing these words, matched case-sensitively as substrings, flag the load
            // as failed instead of reaching setTitle.
            if (title.contains("available") || title.contains("error")) {
                mErrorLoad = true;
                return;
            }
            SocialWebViewActivity.this.setTitle(title);
        }
    };

    /**
     * Preload session found in onCreateActivity by regex match against the server preload list;
     * null when nothing matches, in which case doShouldInterceptRequest lets the WebView fetch
     * non-image requests itself.
     */
    private SonicSession sonicSession;
    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            doOnPageFinished();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new page load discards resource errors and the failure flag left from the
            // previous load and hides the error panel, so only this navigation's errors are
            // reported in doOnPageFinished.
            resourceErrorList.clear();
            mErrorLoad = false;
            mWebViewErrorContainer.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // On API 23 and later the request-based overload below handles failures and marks only
            // main-frame ones, so this older callback sets the flag only on earlier platforms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return;
            }
            mErrorLoad = true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // HTTP error statuses on any resource, main frame or not, are only collected for
            // reporting; they do not set mErrorLoad, so the page can still be reported as a
            // success.
            if (errorResponse != null && request != null) {
                errorResponse.getStatusCode();
                resourceErrorList.add(new H5LoadResourceErrorEntity(errorResponse.getStatusCode(), request.getUrl().toString()));
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return doShouldInterceptRequest(view, url);
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation is consumed by returning true: deep links go to the system,
            // everything else is loaded into this same WebView. A failure, such as no app handling
            // the deep link, is logged with the URL and stack trace instead of propagating.
            try {
                if (isSupportDeepLink(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
            } catch (Exception e) {
                Map<String, String> info = new HashMap<>();
                info.put("where", "SocialWebViewActivity|shouldOverrideUrlLoading");
                info.put("what", url);
                info.put("exception", Log.getStackTraceString(e));
                IxriZaLogger.logInfo( "sdkServerConig", info);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failing top-level document marks the whole load as failed; subresource
            // failures just go into the error list.
            if(request.isForMainFrame()){
                mErrorLoad = true;
            }
            //Error resource request
            if (error != null) {
                LogUtil.d("onReceivedError", "" + error.getDescription());
                resourceErrorList.add(new H5LoadResourceErrorEntity(error.getErrorCode(), request.getUrl().toString()));
            }
        }
    };

    /**
     * Set by handleFinalLoadSuccessView so the watchdog timer in loadSuccessView does not apply
     * the default view again.
     */
    private boolean mMetaJsParseFinished = false;


    /**
     * Timing points for report(): the webview pair brackets onCreateActivity setup up to just
     * before loadUrl, and the native loading pair runs from the first progress callback to
     * onPageFinished.
     */
    private long webviewStartTime;
    private long webviewEndTime;
    private long nativeLoadingStartTime;
    private long nativeLoadingEndTime;
    /**
     * Random UUID made per activity instance, passed to SocialJsInterface and attached to every
     * h5trace report.
     */
    private String mTraceId;


    /**
     * Resource errors collected by the WebViewClient callbacks and drained by
     * reportLoadResourceError; the synchronized wrapper lets callbacks add while the report copies
     * and clears without a separate lock.
     */
    private List<H5LoadResourceErrorEntity> resourceErrorList = Collections.synchronizedList(new ArrayList<H5LoadResourceErrorEntity>(5));

    /**
     * Marks meta parsing finished and applies the page's header preference: when the JSON parses
     * to a model, its with-header flag shows or hides the header, otherwise the header is left as
     * it is. The web content container is made visible in every case.
     */
    @Deprecated
    private void handleFinalLoadSuccessView(String metaValueStr) {
        mMetaJsParseFinished = true;
        OmtHtmlHeaderMetaModel headerMeta = GsonUtil.fromJsonStr(metaValueStr, OmtHtmlHeaderMetaModel.class);
        if (headerMeta != null) {
            if (headerMeta.isWithHeader()) {
                mWebViewHeaderContainer.setVisibility(View.VISIBLE);
            } else {
                mWebViewHeaderContainer.setVisibility(View.GONE);
            }
        }
        mWebViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the header from opaque to transparent over 250 ms and only then sets it GONE, so the
     * content area grows after the fade; does nothing unless the URL called for a hidden header.
     */
    private void hideHeader() {
        if (!shouldHideHeader) {
            return;
        }
        ObjectAnimator backAnimator = ObjectAnimator.ofFloat(mWebViewHeaderContainer, "alpha", 1.0f, 0.0f);
        backAnimator.setDuration(250);
        backAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mWebViewHeaderContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        backAnimator.start();
    }

    private boolean isSupportDeepLink(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        for (String scheme : DEEPLINK_SCHEME) {
            if (url.startsWith(scheme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the error panel with the generic load-failure text and hides the progress bar;
     * netErrorView differs only in its message.
     */
    private void loadErrorView() {
        // 网络加载失败
        mWebViewErrorContainer.setVisibility(View.VISIBLE);
        mLoadProgressBar.setVisibility(View.INVISIBLE);
        mLoadStatusText.setText(R.string.sdk_web_page_load_error_info);
    }

    /**
     * Runs a script that collects every element carrying the ixriza-sdk-field attribute into a
     * JSON object of field to value, then applies it through handleFinalLoadSuccessView. On API 19
     * and later the result returns through evaluateJavascript; earlier, the script runs as a
     * javascript: URL that calls the bridge method parseHtmlHeaderMetaData. In both cases a 3 s
     * timer bound to ON_DESTROY applies the default view if no result has arrived.
     */
    @Deprecated
    private void loadSuccessView() {
        // 无论是否支持 js 都发送 js 来判断是否解析完成，用于引导 html header meta 协议
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript("(function () { \n" +
                            "    var data = {}; \n" +
                            "    var $sdkMetas = document.querySelectorAll('[ixriza-sdk-field]'); \n" +
                            "    for (var i = 0; i  < $sdkMetas.length; i++) { \n" +
                            "        data[$sdkMetas[i].getAttribute('ixriza-sdk-field')] = $sdkMetas[i].getAttribute('ixriza-sdk-value') || ''; \n" +
                            "    }; \n" +
                            "    return JSON.stringify(data); \n" +
                            "})();",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            String metaValueStr = "";
                            // evaluateJavascript delivers the script value JSON-encoded, so the
                            // string from JSON.stringify arrives as a quoted JSON string; the
                            // lenient reader accepts that top-level scalar and unwraps it once to
                            // get the inner object text. A JSON null result leaves metaValueStr
                            // empty.
                            JsonReader reader = new JsonReader(new StringReader(value));
                            reader.setLenient(true);
                            try {
                                if (reader.peek() != JsonToken.NULL) {
                                    if (reader.peek() == JsonToken.STRING) {
                                        // 获取的是大字符串
                                        metaValueStr = reader.nextString();
                                    }
                                }
                            } catch (IOException e) {
                                Map<String, String> info = new HashMap<>();
                                info.put("parse ixriza html header meta info: ", value);
                                IxriZaLogger.logError(e, info);
                            } finally {
                                // The finally block makes handleFinalLoadSuccessView run even when
                                // reading fails, so the content container is always shown.
                                try {
                                    reader.close();
                                } catch (IOException e) {
                                    // ignore close reader exception
                                }
                                handleFinalLoadSuccessView(metaValueStr);
                            }
                        }
                    });
        } else {
            // Without a return value on this path, the result is delivered by calling
            // window.ixriza_html_header_meta.parseHtmlHeaderMetaData, the method declared by
            // OmtHtmlHeaderMetaJsInterface below.
            mWebView.loadUrl("javascript:window.ixriza_html_header_meta.parseHtmlHeaderMetaData((" +
                    "function () { \n" +
                    "    var data = {}; \n" +
                    "    var $sdkMetas = document.querySelectorAll('[ixriza-sdk-field]'); \n" +
                    "    for (var i = 0; i  < $sdkMetas.length; i++) { \n" +
                    "        data[$sdkMetas[i].getAttribute('ixriza-sdk-field')] = $sdkMetas[i].getAttribute('ixriza-sdk-value') || ''; \n" +
                    "    }; \n" +
                    "    return JSON.stringify(data); \n" +
                    "})() \n" +
                    ");");
        }
        // wait 3s, if all resources were not done , show default views
        Observable.timer(META_JS_PARSE_WATCHER_INTERVAL_TIME, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose
                        .<Long>autoDisposable(
                                AndroidLifecycleScopeProvider.from(
                                        this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<Long>() {

                    @Override
                    public void accept(Long aLong) throws Exception {
                        // Only when no parse result has arrived is the default view applied with a
                        // null meta, which leaves the header unchanged; AutoDispose drops the
                        // timer if the activity is destroyed first.
                        if (!mMetaJsParseFinished) {
                            handleFinalLoadSuccessView(null);
                        }
                    }
                });
    }

    /**
     * Shown when the connectivity check fails in onCreateActivity, before any client or bridge is
     * attached; hides the progress bar and shows the no-signal message.
     */
    private void netErrorView() {
        mWebViewErrorContainer.setVisibility(View.VISIBLE);
        mLoadProgressBar.setVisibility(View.INVISIBLE);
        mLoadStatusText.setText(R.string.sdk_hint_no_signal);

    }

    /**
     * Sends one h5trace event with the four timestamps and the result code, tagged with URL and
     * trace id; skipped when there is no server config or tracing is disabled. doOnPageFinished
     * calls it on every page finish, so later navigations report again with the same start times.
     */
    private void report(final int result) {
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        if (serverConfig != null && serverConfig.isH5TraceEnable()) {
            Map<String, Object> map = new HashMap<>(16);
            map.put("reporter", "sdk");
            map.put("url", mUrl);
            map.put("traceId", mTraceId);
            H5TraceEntity h5TraceEntity = new H5TraceEntity(webviewStartTime, webviewEndTime, nativeLoadingStartTime, nativeLoadingEndTime, result);
            map.put("content", h5TraceEntity);
            IxriZaLogger.logInfo("h5trace", map, null);
        }
    }

    /**
     * 上报加载时资源的异常
     */
    private void reportLoadResourceError() {
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        if (serverConfig != null && serverConfig.isH5TraceEnable()) {
            // When tracing is off the list is not drained here; onPageStarted clears it at the
            // next navigation.
            if (!resourceErrorList.isEmpty()) {
                // Copying before clearing gives the report its own snapshot while the shared list
                // is reset for the next load.
                List<H5LoadResourceErrorEntity> resourceErrorEntities = new ArrayList<>(resourceErrorList);
                resourceErrorList.clear();
                Map<String, Object> content = new HashMap<>(3);
                content.put("type", "h5_resource_error");
                content.put("list", resourceErrorEntities);
                Map<String, Object> map = new HashMap<>(16);
                map.put("url", mUrl);
                map.put("traceId", mTraceId);
                map.put("reporter", "sdk");
                map.put("content", content);
                IxriZaLogger.logInfo("h5trace", map, null);
            }
        }
    }

    /**
     * url 参数 fullscreen 优先，否则当 host 属于 sdk 的 h5 域名时隐藏 header
     */
    private boolean shouldHideHeader() {
        String host = null;
        try {
            // The URL is decoded first so an encoded fullscreen parameter is still found;
            // fullscreen=true or false wins over the domain check, and any other value or a parse
            // failure falls through to it.
            Uri uri = Uri.parse(URLDecoder.decode(mUrl, "UTF-8"));
            if (uri != null) {
                host = uri.getHost();
                String fullscreen = uri.getQueryParameter("fullscreen");
                if ("true".equals(fullscreen)) {
                    return true;
                }
                if ("false".equals(fullscreen)) {
                    return false;
                }
            }
        } catch (Throwable t) {
            // ignore parse exception
        }
        // The header is hidden when the URL host appears as a substring of one of the SDK base
        // URLs or of the server-provided H5 domains; for example host "h5.a.b" matches any
        // configured entry containing "h5.a.b". With no host the header stays.
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        List<String> domains = new ArrayList<>();
        domains.add(SdkHttpUrlManager.getBaseUrl("faqH5"));
        domains.add(SdkHttpUrlManager.getBaseUrl("communityH5"));
        domains.add(SdkHttpUrlManager.getBaseUrl("gameSupport"));
        if (serverConfig != null && serverConfig.getH5Domain() != null) {
            domains.addAll(serverConfig.getH5Domain());
        }
        if (!TextUtils.isEmpty(host)) {
            for (String domain : domains) {
                if (domain.contains(host)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resource-id titles go straight to the header text view.
     */
    @Override
    public void setTitle(int titleId) {
        mWebViewHeaderTitle.setText(titleId);
    }

    /**
     * Left empty, so CharSequence titles, including the call from onReceivedTitle, change neither
     * the header nor the activity title.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * Called on each onPageFinished: hides the progress bar, shows the error panel or fades the
     * header, records the end of native loading, then reports the result followed by any resource
     * errors. A subclass overriding it without calling super takes over all of these steps.
     */
    protected void doOnPageFinished() {
        mLoadProgressBar.setVisibility(View.INVISIBLE);

        if (mErrorLoad) {
            loadErrorView();
        } else {
            hideHeader();
        }

        nativeLoadingEndTime = System.currentTimeMillis();
        if (mErrorLoad) {
            report(RESULT_FAILE);
        } else {
            report(RESULT_OK);
        }
        reportLoadResourceError();
    }

    protected WebResourceResponse doShouldInterceptRequest(WebView view, String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("social-web-image://")) {
            String imageRoute = url.substring(19).trim();
            try {
                byte[] bytes = BitmapUtil.getBytes(SocialWebViewActivity.this, imageRoute, 1280, 1280);
                ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
                return new WebResourceResponse("image/jpg", "UTF-8", stream);
            } catch (Exception e) {
                IxriZaLogger.logError(e);
            }
        } else {
            // 处理预加载
            try {
                return sonicSession != null ? sonicSession.requestResource(url) : null;
            } catch (Exception e) {
                IxriZaLogger.logError(e);
            }
        }
        return null;
    }

    /**
     * Reports the close with the page URL each time the activity finishes, whether from the close
     * button or the default back behaviour.
     */
    @Override
    public void finish() {
        super.finish();
        WebViewCloseReporter.reportClose(mUrl);
    }

    /**
     * Lottery pages get the lottery bridge and others the social bridge carrying the trace id, so
     * this must run after mTraceId is set. Being protected, a subclass can supply another bridge,
     * or null to skip binding.
     */
    protected IJsInterface getJsInterface() {
        if (mIsLottery) {
            return new LotteryJsInterface();
        } else {
            return new SocialJsInterface(mTraceId);
        }
    }

    /**
     * Forwards every result to the bound bridge; exceptions thrown by the bridge are logged
     * instead of propagating out of the callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mJsInterface != null) {
            try {
                mJsInterface.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                IxriZaLogger.logError(e);
            }
        }
    }

    /**
     * Walks back through WebView history first; only when no history is left does the default back
     * behaviour run.
     */
    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The header back button follows the same history-first logic as the system back key,
        // while the close button finishes at once regardless of history.
        if (v.getId() == R.id.header_back_btn) {
            onBackPressed();
        } else if (v.getId() == R.id.header_close_btn) {
            finish();
        }
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        // Start of setup timing; webviewEndTime is taken just before loadUrl.
        webviewStartTime = System.currentTimeMillis();
        LanguageUtil.updateLanguage(this, IxriZaCore.getGameLanguage());
        // The trace id must exist before getJsInterface builds the bridge and before any report.
        mTraceId = UUID.randomUUID().toString();
        Intent intent = getIntent();
        mUrl = intent.getStringExtra(KEY_URL);
        mIsLottery = intent.getBooleanExtra(KEY_IS_LOTTERY, false);
        // Must run after mUrl is read; a hidden header uses the plain layout that hideHeader later
        // fades, otherwise the fixed-header layout is used.
        shouldHideHeader = shouldHideHeader();
        try {
            // On inflation failure the method returns before any view field is assigned, leaving
            // them null.
            setContentView(shouldHideHeader ? R.layout.ixriza_social_webview_activity : R.layout.ixriza_social_webview_activity_fixed_header);
        } catch (Throwable t) {
            IxriZaLogger.logError(t);
            return;
        }
        // Applies notch adaptation using flags inherited from BaseActivity.
        NotchScreenHelper.adaptNotch(this, needNotchScreenAdapter, isMeizuShortEdges);
        mLoadStatusText = findViewById(R.id.tvLoadFailed);
        // Status text is limited to 70% of the screen width, e.g. 756 px on a 1080 px wide screen.
        mLoadStatusText.setWidth((int) (ScreenUtil.getScreenWidth(this) * 0.7));
        mLoadProgressBar = findViewById(R.id.progress);
        mWebViewErrorContainer = findViewById(R.id.llFail);
        mWebViewContainer = findViewById(R.id.webview_container);
        mWebViewHeaderContainer = findViewById(R.id.webview_header_container);
        findViewById(R.id.header_back_btn).setOnClickListener(this);
        mWebViewHeaderTitle = findViewById(R.id.header_title);
        findViewById(R.id.header_close_btn).setOnClickListener(this);
        mWebView = findViewById(R.id.web_view);

        try {
            // Without a connection the error panel is shown and setup stops before clients, bridge
            // and URL load, so mJsInterface stays null; an exception from the check is treated the
            // same as no network.
            if (!NetWorkUtil.isConnected()) {
                netErrorView();
                return;
            }
        } catch (Exception e) {
            netErrorView();
            return;
        }

        // Clients are attached before the bridge binds and before loadUrl, so the first page's
        // callbacks reach them.
        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);
        mJsInterface = getJsInterface();
        if (mJsInterface != null) {
            mJsInterface.bind(this, mWebView);
        }

        WebSettings settings = mWebView.getSettings();
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        // Caching is disabled unless a server config exists and allows H5 caching.
        if (serverConfig == null || !serverConfig.isH5LoadCache()) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        mErrorLoad = false;

        //预加载sonicsession
        try {
            // The first preload entry whose match-key regex is found anywhere in the URL supplies
            // the session, keyed by that pattern and version. An invalid regex is logged with the
            // URL and skipped; any other failure, such as a null URL making matcher throw, leaves
            // no session.
            if (serverConfig != null && serverConfig.getPreloadList() != null) {
                for (WebResourcePreloadConfig config : serverConfig.getPreloadList()) {
                    if (config != null && !TextUtils.isEmpty(config.getMatchKey())) {
                        try {
                            if (Pattern.compile(config.getMatchKey()).matcher(mUrl).find()) {
                                sonicSession = SonicEngine.getInstance().getSession(config.getMatchKey(), config.getVersion());
                                break;
                            }
                        } catch (PatternSyntaxException e) {
                            Map<String, String> map = new HashMap<>();
                            map.put("reg", config.getMatchKey());
                            map.put("url", mUrl);
                            IxriZaLogger.logError(e, map);
                        }
                    }
                }
            }
        } catch (Exception e) {
            sonicSession = null;
        }

        // Setup timing ends just before loadUrl; everything after it is covered by the native
        // loading times.
        webviewEndTime = System.currentTimeMillis();
        // 最后加载 url
        mWebView.loadUrl(mUrl);
    }

    /**
     * Unbinds the bridge, detaches the WebView from its parent, clears its clients so no later
     * callback reaches this activity, then destroys it. Each step is null-guarded because
     * onCreateActivity can return before the bridge or the views are assigned.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mJsInterface != null) {
            mJsInterface.unbind();
        }
        if (mWebView != null) {
            mWebView.removeAllViews();
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
        }
    }

    /**
     * Page-facing bridge for the pre-KitKat meta path; the script in loadSuccessView calls
     * parseHtmlHeaderMetaData through the window property named by JS_INTERFACE_NAME.
     */
    @Deprecated
    private class OmtHtmlHeaderMetaJsInterface {

        public static final String JS_INTERFACE_NAME = "ixriza_html_header_meta";

        /**
         * The raw JSON string is passed unchanged to handleFinalLoadSuccessView, which also sets
         * the finished flag that stops the watchdog from applying the default view.
         */
        @JavascriptInterface
        public void parseHtmlHeaderMetaData(final String metaValue) {
            // 回调所在线程不确定，切换到主线程处理
            SocialWebViewActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleFinalLoadSuccessView(metaValue);
                }
            });
        }
    }
}
