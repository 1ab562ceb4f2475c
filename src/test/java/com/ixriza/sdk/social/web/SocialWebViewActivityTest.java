/*
 * Drives SocialWebViewActivity under Robolectric by opening it with a URL extra, then calling the
 * WebView's recorded chrome and view clients directly to act out progress, titles, page starts and
 * request interception. The helpers open the activity and reach its ShadowWebView, and finishLoad
 * sends the callbacks of a completed load before advancing the main looper, so delayed view
 * updates have run. Each test then checks the header or failure views, the last loaded URL, an
 * intercepted response, or lines captured by ShadowLog. setUp must finish first, so the SDK is
 * initialised and its server config already reports H5 tracing on before any activity opens.
 */
package com.ixriza.sdk.social.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.logger.LogConfig;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.social.R;
import com.ixriza.sdk.social.web.model.H5TraceEntity;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SocialWebViewActivityTest {
    @Before
    public void setUp() {
        SdkTestEnv.initSdk();
        // Blocks until the server config has arrived with H5 tracing enabled; the trace assertion
        // in errorTitleShowsTheErrorViewAndTracesTheLoad depends on that flag being set before the
        // activity opens.
        SdkTestEnv.idleUntil(() -> ServerConfigManager.getInstance().getServerConfig().isH5TraceEnable());
    }

    static SocialWebViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SocialWebViewActivity.class).putExtra(SocialWebViewActivity.KEY_URL, url);
        // setup() takes the activity through create, start and resume, so the page has already
        // been handed to the WebView when this returns.
        return Robolectric.buildActivity(SocialWebViewActivity.class, intent).setup().get();
    }

    static ShadowWebView web(SocialWebViewActivity activity) {
        // The cast picks the WebView shadow, which records the clients, JavaScript interfaces,
        // loaded URLs and goBack calls that the tests read.
        return shadowOf((SocialWebView) activity.findViewById(R.id.web_view));
    }

    private static View header(SocialWebViewActivity activity) {
        return activity.findViewById(R.id.webview_header_container);
    }

    private static void finishLoad(SocialWebViewActivity activity) {
        SocialWebView view = activity.findViewById(R.id.web_view);
        // Sends the pair a finished load produces: progress 100, then page finished for the
        // activity's own mUrl.
        web(activity).getWebChromeClient().onProgressChanged(view, 100);
        web(activity).getWebViewClient().onPageFinished(view, activity.mUrl);
        // Runs main-looper tasks due within the next 500 ms, so header and error-view changes
        // posted with a delay are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void opensThePageWithTheBridgeAndHidesTheHeaderOfSdkPages() {
        // A page under the communityH5 base URL keeps its header while loading and hides it only
        // after the load finishes.
        String url = SdkHttpUrlManager.getBaseUrl("communityH5") + "page/news";
        SocialWebViewActivity activity = open(url);
        assertEquals(url, web(activity).getLastLoadedUrl());
        assertTrue(web(activity).getJavascriptInterface("social") instanceof SocialJsInterface);
        assertEquals(View.VISIBLE, header(activity).getVisibility());
        finishLoad(activity);
        assertEquals(View.GONE, header(activity).getVisibility());
    }

    @Test
    public void fullscreenParameterDecidesBeforeTheHost() {
        // Three cases: another host with no parameter keeps the header, another host with
        // fullscreen=true hides it, and an SDK host with fullscreen=false keeps it, so the
        // parameter overrides the host rule.
        SocialWebViewActivity other = open("https://news.example/a");
        SocialWebViewActivity otherFullscreen = open("https://news.example/a?fullscreen=true");
        SocialWebViewActivity sdkNotFullscreen = open(SdkHttpUrlManager.getBaseUrl("faqH5") + "page?fullscreen=false");
        finishLoad(other);
        finishLoad(otherFullscreen);
        finishLoad(sdkNotFullscreen);
        assertEquals(View.VISIBLE, header(other).getVisibility());
        assertEquals(View.GONE, header(otherFullscreen).getVisibility());
        assertEquals(View.VISIBLE, header(sdkNotFullscreen).getVisibility());
    }

    @Test
    public void pagesOfThePreloadListAreServedFromTheStandIn() throws Exception {
        String url = SdkHttpUrlManager.getBaseUrl("communityH5") + "event/spring";
        SocialWebViewActivity activity = open(url);
        SocialWebView view = activity.findViewById(R.id.web_view);
        // Intercepts the activity's own URL; a page on the preload list is answered with local
        // HTML, recognised here by its title.
        WebResourceResponse response = web(activity).getWebViewClient().shouldInterceptRequest(view, url);
        assertEquals("text/html", response.getMimeType());
        assertTrue(read(response.getData()).contains("<title>event spring</title>"));
        // A faqH5 page that is not on the list gets null, which lets the WebView fetch it itself.
        SocialWebViewActivity other = open(SdkHttpUrlManager.getBaseUrl("faqH5") + "x");
        assertNull("pages outside the preload list load normally",
                web(other).getWebViewClient().shouldInterceptRequest(view, other.mUrl));
    }

    @Test
    public void errorTitleShowsTheErrorViewAndTracesTheLoad() {
        // Turns on info logging so the trace event is written to the log, where logged() can find
        // it.
        IxriZaLogger.updateLogConfig(new LogConfig.Builder().infoEnable(true).create());
        SocialWebViewActivity activity = open(SdkHttpUrlManager.getBaseUrl("gameSupport") + "missing");
        SocialWebView view = activity.findViewById(R.id.web_view);
        // The error title is what marks this load as failed; the error view appears only after
        // finishLoad.
        web(activity).getWebChromeClient().onReceivedTitle(view, "Webpage not available");
        finishLoad(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llFail).getVisibility());
        assertEquals(activity.getString(R.string.sdk_web_page_load_error_info), ((TextView) activity.findViewById(R.id.tvLoadFailed)).getText().toString());
        // All four parts must appear in a single log line, so the URL and reporter are tied to the
        // same h5trace event.
        assertTrue(logged("eventName='h5trace'", "url=" + activity.mUrl, "reporter=sdk", "content=" + H5TraceEntity.class.getName()));
    }

    @Test
    public void aPageAfterAFailedOneShowsNoErrorView() {
        SocialWebViewActivity activity = open(SdkHttpUrlManager.getBaseUrl("gameSupport") + "missing");
        SocialWebView view = activity.findViewById(R.id.web_view);
        web(activity).getWebChromeClient().onReceivedTitle(view, "Webpage not available");
        finishLoad(activity);
        // A new page start after the failed load must clear the failure, so the error view is gone
        // once that page finishes.
        web(activity).getWebViewClient().onPageStarted(view, SdkHttpUrlManager.getBaseUrl("gameSupport") + "home", null);
        finishLoad(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.llFail).getVisibility());
    }

    /** Whether the SDK's logger took an event whose log line holds every part. */
    static boolean logged(String... parts) {
        // Scans every line logged under the IxriZaLogger tag and returns true at the first line
        // holding all the parts; called with no parts, any logged line matches.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IxriZaLogger")) {
            boolean all = true;
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withoutNetworkShowsNoSignalAndLoadsNothing() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity finds itself offline in onCreate, before any load is
        // attempted.
        shadowOf(manager).setActiveNetworkInfo(null);
        SocialWebViewActivity activity = open(SdkHttpUrlManager.getBaseUrl("faqH5") + "page");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llFail).getVisibility());
        assertEquals(activity.getString(R.string.sdk_hint_no_signal), ((TextView) activity.findViewById(R.id.tvLoadFailed)).getText().toString());
        // A null last URL shows that loadUrl was never called.
        assertNull(web(activity).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInThePageThenClosesAndCloseFinishes() {
        SocialWebViewActivity activity = open("https://news.example/a");
        // While the WebView has history, the back button goes back one page and the activity stays
        // open; without history the same button finishes it.
        web(activity).setCanGoBack(true);
        activity.findViewById(R.id.header_back_btn).performClick();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.findViewById(R.id.header_back_btn).performClick();
        assertTrue(activity.isFinishing());

        // A fresh activity's close button finishes it directly.
        SocialWebViewActivity second = open("https://news.example/b");
        second.findViewById(R.id.header_close_btn).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void localImagesAreAnsweredFromTheFile() throws Exception {
        // Writes a real 40 by 30 JPEG into the cache directory so that interception has a readable
        // file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        SocialWebViewActivity activity = open("https://news.example/a");
        WebResourceResponse response = web(activity).getWebViewClient().shouldInterceptRequest(
                (SocialWebView) activity.findViewById(R.id.web_view), "social-web-image://" + file.getAbsolutePath());
        assertNotNull(response);
        assertEquals("image/jpg", response.getMimeType());
        assertTrue(read(response.getData()).length() > 0);
    }

    /**
     * Copies the stream in 4 KiB chunks until read returns -1, then decodes the bytes as UTF-8;
     * for the JPEG the text only shows that some bytes came back.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
