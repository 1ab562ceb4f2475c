/*
 * Drives SocialJsInterface the way a web page would: each request goes through the social
 * JavaScript interface of a SocialWebViewActivity, and the answer is read back from the last
 * script evaluated on its WebView. send numbers requests with callback ids, answer waits until a
 * response carrying that id appears and unwraps rspData, and call does both for plain requests.
 * setUp initialises the SDK, waits until the server config enables H5 tracing, which several
 * answers report, and opens a community page. tearDown resets the environment that a test may have
 * switched to DEBUG.
 */
package com.ixriza.sdk.social.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixriza.im.chat.IMIntentUtil;
import com.ixriza.im.chat.ui.conversation.ConversationListFragment;
import com.ixriza.sdk.callback.social.game.GameSupportAction;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.logger.LogConfig;
import com.ixriza.sdk.component.permission.PermissionActivity;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.social.R;
import com.ixriza.sdk.social.game.GameCallbackManager;
import com.ixriza.standin.ImServices;
import com.ixriza.testing.SdkTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialJsInterfaceTest {
    private Application app;
    private SocialWebViewActivity activity;
    /**
     * Counter for callback ids; it starts at zero in each test instance, so the first id is 1.
     */
    private int nextId;

    @Before
    public void setUp() {
        SdkTestEnv.initSdk();
        app = RuntimeEnvironment.getApplication();
        SdkTestEnv.idleUntil(() -> com.ixriza.sdk.core.serverconfig.ServerConfigManager.getInstance().getServerConfig().isH5TraceEnable());
        activity = SocialWebViewActivityTest.open(SdkHttpUrlManager.getBaseUrl("communityH5") + "page/home");
    }

    @After
    public void tearDown() {
        IxriZaCore.setAppEnvironment(OneMTSDKHttpEnvironment.RELEASE);
    }

    /**
     * Builds the request envelope by hand from callbackId, the encode flag and the raw params
     * text, which need not be a JSON object, as the aes tests rely on.
     */
    private String send(String action, String params, boolean encode) {
        String id = String.valueOf(++nextId);
        SocialJsInterface js = (SocialJsInterface) SocialWebViewActivityTest.web(activity).getJavascriptInterface("social");
        js.request(action, "{\"callbackId\":\"" + id + "\",\"encode\":" + encode + ",\"params\":" + params + "}");
        return id;
    }

    private JsonObject answer(String id) {
        // Matching on the quoted callbackId pair keeps an answer to an earlier request from being
        // taken for this one.
        String key = "\"callbackId\":\"" + id + "\"";
        SdkTestEnv.idleUntil(() -> {
            String js = SocialWebViewActivityTest.web(activity).getLastEvaluatedJavascript();
            return js != null && js.contains(key);
        });
        String js = SocialWebViewActivityTest.web(activity).getLastEvaluatedJavascript();
        assertTrue(js.startsWith(JsInterface.RESPONSE_JS_FUNCTION + "("));
        // The script has the form RESPONSE_JS_FUNCTION(json), so the name and the two parentheses
        // are cut off to leave the JSON.
        JsonObject response = JsonParser.parseString(js.substring(JsInterface.RESPONSE_JS_FUNCTION.length() + 1, js.length() - 1)).getAsJsonObject();
        // Responses must not echo the request params back to the page.
        assertFalse("params are not sent back", response.has("params"));
        return response.getAsJsonObject("rspData");
    }

    private JsonObject call(String action, String params) {
        return answer(send(action, params, false));
    }

    /**
     * Writes a 64 by 48 JPEG into the cache folder so the image actions have a real file to read.
     */
    private File jpeg(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void infoActionsAnswerFromTheSdkAndServerConfig() {
        // getConfig returns the app id, app key and channel from the SDK config together with the
        // package name.
        JsonObject config = call("getConfig", "{}");
        assertEquals("10001", config.get("appId").getAsString());
        assertEquals("example-app-key", config.get("appKey").getAsString());
        assertEquals("googleplay", config.get("channel").getAsString());
        assertEquals(app.getPackageName(), config.get("packageName").getAsString());
        assertFalse(call("getNativeInfo", "{}").get("isPreload").getAsBoolean());
        // All four settings actions include h5TraceEnable, which setUp waited to become true.
        for (String action : new String[]{"getServerConfig", "getGameInfos", "getSysSettings", "getGameSettings"}) {
            assertTrue(action, call(action, "{}").get("h5TraceEnable").getAsBoolean());
        }
        assertEquals("android", call("getDevice", "{}").get("platform").getAsString());
        assertTrue(call("isShowAid", "{}").get("isShowAid").getAsBoolean());
        // isPackageInstalled answers true for this app's own package and false for an unknown
        // name.
        assertTrue(call("isPackageInstalled", "{\"packageName\":\"" + app.getPackageName() + "\"}").get("result").getAsBoolean());
        assertFalse(call("isPackageInstalled", "{\"packageName\":\"no.such.app\"}").get("result").getAsBoolean());
    }

    @Test
    public void playerAndUserAreSentPlainOnlyWhenThePageAsksForEncode() {
        // updateGamePlayer takes the extension as a JSON string, which comes back as the nested
        // ext object.
        IxriZaCore.updateGamePlayer("Jörg", "p-9", "s-2", "{\"vip\":3}");
        // Note the inversion: encode true gives plain text, while the default encode false gives
        // Base64 values.
        JsonObject plain = answer(send("getGamePlayer", "{}", true));
        assertEquals("Jörg", plain.get("playerName").getAsString());
        assertEquals("p-9", plain.get("playerId").getAsString());
        assertEquals(3, plain.getAsJsonObject("ext").get("vip").getAsInt());
        JsonObject encoded = call("getGamePlayer", "{}");
        assertEquals("Jörg", new String(Base64.decode(encoded.get("playerName").getAsString(), Base64.DEFAULT), java.nio.charset.StandardCharsets.UTF_8));
        JsonObject user = call("getUser", "{}");
        // The Base64 info holds the same JSON as the login account map; comparing parsed trees
        // makes key order irrelevant.
        assertEquals(com.google.gson.JsonParser.parseString(com.ixriza.sdk.core.util.GsonUtil.toJsonStr(com.ixriza.sdk.core.provider.AccountProvider.getLoginAccountInfoMap())),
                com.google.gson.JsonParser.parseString(new String(Base64.decode(user.get("info").getAsString(), Base64.DEFAULT))));
        assertTrue(answer(send("getUser", "{}", true)).get("info").isJsonObject());
    }

    @Test
    public void permissionsAreAnsweredGrantedOrDenied() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        assertTrue(call("requestSendPhotoPermission", "{}").get("result").getAsBoolean());
        assertTrue("no storage permission is needed since Q", call("requestSDCardPermission", "{}").get("result").getAsBoolean());
        assertEquals("permission empty", call("requestPermission", "{\"permissions\":[]}").get("error").getAsString());

        // This request is answered only after the PermissionActivity it starts reports a result,
        // so the id is kept and read later.
        String id = send("requestPermission", "{\"deniedMsg\":\"no camera\",\"permissions\":[\"android.permission.CAMERA\"]}", false);
        SdkTestEnv.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent request = shadowOf(app).getNextStartedActivity();
        // The started intent is used to build PermissionActivity directly, and a denied result
        // with request code 1 is delivered to it.
        PermissionActivity permissionActivity = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        permissionActivity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        JsonObject denied = answer(id);
        assertFalse(denied.get("result").getAsBoolean());
        assertEquals("permission denied", denied.get("error").getAsString());
        // The deniedMsg from the request is shown as a toast.
        assertEquals("no camera", ShadowToast.getTextOfLatestToast());

        // setPermission opens this app's details page in the system settings, started from the web
        // activity.
        assertTrue(call("setPermission", "{}").get("result").getAsBoolean());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());
    }

    @Test
    public void chosenImagesAnswerLocalPaths() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        File first = jpeg("first.jpg");
        File second = jpeg("second.jpg");
        // chooseImage starts a GET_CONTENT picker for images for result, and its answer waits
        // until that result is received.
        String id = send("chooseImage", "{}", false);
        SdkTestEnv.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        assertEquals("image/*", choose.getType());
        shadowOf(activity).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(first)));
        JsonObject chosen = answer(id);
        String path = chosen.get("path").getAsString();
        assertEquals("social-web-image://" + path, chosen.get("contentPath").getAsString());
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(new File(path).toPath()));

        id = send("chooseMultiImages", "{}", false);
        SdkTestEnv.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent chooseMulti = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(chooseMulti.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Multiple picks arrive as ClipData with one item per image, so two items give a list of
        // two.
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("images", Uri.fromFile(first));
        clip.addItem(new ClipData.Item(Uri.fromFile(second)));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(chooseMulti, Activity.RESULT_OK, result);
        assertEquals(2, answer(id).getAsJsonArray("list").size());
    }

    @Test
    public void uploadedImagesReachTheServerAndSaveImageDownloadsThem() throws Exception {
        String uploadUrl = SdkHttpUrlManager.getBaseUrl("communityH5") + "upload";
        File image = jpeg("upload.jpg");
        // Extra params are sent as form fields, so the numeric gameId arrives at the server as the
        // string 7.
        JsonObject uploaded = call("uploadImage", "{\"url\":\"" + uploadUrl + "\",\"path\":\"" + image.getAbsolutePath() + "\",\"params\":{\"kind\":\"avatar\",\"gameId\":7}}");
        assertTrue(uploaded.get("result").getAsBoolean());
        JsonObject data = uploaded.getAsJsonObject("data");
        assertEquals("avatar", data.getAsJsonObject("fields").get("kind").getAsString());
        assertEquals("7", data.getAsJsonObject("fields").get("gameId").getAsString());

        // The uploaded file's URL is downloaded, and the saved file's size must equal the size the
        // server recorded.
        JsonObject saved = call("saveImage", "{\"uri\":\"" + data.get("url").getAsString() + "\"}");
        assertTrue(saved.get("result").getAsBoolean());
        assertEquals(data.get("size").getAsInt(), new File(saved.get("path").getAsString()).length());

        // The same path given twice still yields two list entries.
        JsonObject multi = call("uploadMultiImages", "{\"url\":\"" + uploadUrl + "\",\"paths\":[\"" + image.getAbsolutePath() + "\",\"" + image.getAbsolutePath() + "\"]}");
        assertEquals(2, multi.getAsJsonArray("list").size());

        // A URL the server has no route for turns into an error answer rather than no answer; a
        // saveImage without uri is likewise answered with an error.
        JsonObject failed = call("uploadImage", "{\"url\":\"" + SdkHttpUrlManager.getBaseUrl("communityH5") + "nowhere/upload\",\"path\":\"" + image.getAbsolutePath() + "\"}");
        assertEquals("upload image failed", failed.get("error").getAsString());
        assertEquals("save image params error", call("saveImage", "{}").get("error").getAsString());
    }

    @Test
    public void base64ImagesAreSavedToTheGallery() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // A data URI with JPEG Base64 content is accepted by saveImage just like a remote URL.
        String base64 = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        JsonObject saved = call("saveImage", "{\"uri\":\"" + base64 + "\"}");
        assertTrue(saved.get("result").getAsBoolean());
        assertEquals("social-web-image://" + saved.get("path").getAsString(), saved.get("contentPath").getAsString());
    }

    @Test
    public void navigationActionsOpenLinksAndCloseThePage() {
        // openLink starts another SocialWebViewActivity from the application context, with the
        // link as KEY_URL.
        call("openLink", "{\"link\":\"https://news.example/next\"}");
        Intent inApp = shadowOf(app).getNextStartedActivity();
        assertEquals(SocialWebViewActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("https://news.example/next", inApp.getStringExtra(SocialWebViewActivity.KEY_URL));
        // openExternalLink hands the link to an ACTION_VIEW intent.
        call("openExternalLink", "{\"link\":\"https://news.example/out\"}");
        Intent external = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://news.example/out", external.getDataString());
        // A store link is sent to the com.android.vending package from the web activity.
        call("openGooglePlayLink", "{\"link\":\"https://play.google.com/store/apps/details?id=x\"}");
        assertEquals("com.android.vending", shadowOf(activity).getNextStartedActivity().getPackage());
        call("closePage", "{}");
        assertTrue(activity.isFinishing());

        List<GameSupportAction> actions = new ArrayList<>();
        // Game actions reach the callback registered with GameCallbackManager, and the page sets
        // GAME_ACTION_RESULT_CODE as its activity result.
        GameCallbackManager.getInstance().setGameActionCallBack(actions::add);
        // Although closePage has already finished the page, openGameMall is still handled.
        call("openGameMall", "{}");
        SdkTestEnv.idleUntil(() -> !actions.isEmpty());
        assertEquals(GameSupportAction.OpenGameMall, actions.get(0));
        assertEquals(SocialWebViewActivity.GAME_ACTION_RESULT_CODE, shadowOf(activity).getResultCode());
    }

    @Test
    public void shareAnswersOnlyWhenTheShareSucceeds() {
        String params = "{\"url\":\"https://news.example/a\",\"type\":1}";
        // With no share app installed this first request fails: the page shows the failure toast,
        // and no answer is awaited for that id.
        send("share", params, false);
        SdkTestEnv.idleUntil(() -> activity.getString(R.string.sdk_share_failure_message).equals(ShadowToast.getTextOfLatestToast()));
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Installing the package is what lets the second share start an intent for result.
        shadowOf(app.getPackageManager()).installPackage(facebook);
        String id = send("share", params, false);
        SdkTestEnv.idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent share = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("https://news.example/a", share.getStringExtra(Intent.EXTRA_TEXT));
        // Delivering RESULT_OK for that intent completes the share, which answers the page and
        // shows the success toast.
        shadowOf(activity).receiveResult(share, Activity.RESULT_OK, null);
        assertTrue(answer(id).get("result").getAsBoolean());
        assertEquals(activity.getString(R.string.sdk_share_success_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localStorageKeepsItemsAcrossPages() {
        // Items outlive the page: a new activity on another site, faqH5, reads what the community
        // page stored.
        call("localStorageSetItem", "{\"key\":\"draft\",\"item\":\"hello\"}");
        activity = SocialWebViewActivityTest.open(SdkHttpUrlManager.getBaseUrl("faqH5") + "other");
        assertEquals("hello", call("localStorageGetItem", "{\"key\":\"draft\"}").get("item").getAsString());
        call("localStorageRemoveItem", "{\"key\":\"draft\"}");
        // After removal the answer carries no item key at all.
        assertFalse(call("localStorageGetItem", "{\"key\":\"draft\"}").has("item"));
    }

    @Test
    public void aesActionsStopAtTheHiddenKey() {
        // Both AES actions still answer, but without their result fields.
        assertFalse(call("aesEncrypt", "{\"orignalString\":\"secret\"}").has("encryedString"));
        assertFalse(call("aesDecrypt", "{\"encryedString\":\"c2VjcmV0\"}").has("orignalString"));
    }

    @Test
    public void aesActionsWithoutParamsStillAnswer() {
        // params need not be an object: null and a bare string still get an answer, again without
        // the result field.
        assertFalse(call("aesDecrypt", "null").has("orignalString"));
        assertFalse(call("aesEncrypt", "\"not json\"").has("encryedString"));
    }

    @Test
    public void imActionsGoToTheChatEntry() {
        // The chat window opens in the page's activity; a single conversation in the game's.
        IxriZaCore.setGameActivity(activity);
        // The result true comes with the list fragment added under TAG_FRAGMENT_MAIN.
        assertTrue(call("openIMAllConversations", "{}").get("result").getAsBoolean());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(IMIntentUtil.TAG_FRAGMENT_MAIN) instanceof ConversationListFragment);
        assertTrue(call("openIMSingleConversation", "{\"type\":1,\"targetId\":\"u-2\"}").get("result").getAsBoolean());
        Bundle args = activity.getSupportFragmentManager().findFragmentByTag("ConversationFragment").requireArguments();
        assertEquals("u-2", args.getString("conversation_target"));
        // The page's type 1 becomes conversation_type 0 in the fragment arguments.
        assertEquals(0, args.getInt("conversation_type"));
        // Closing the connection closes the chat screens and ends the chat session.
        assertTrue(call("closeIMConnectServer", "{}").get("result").getAsBoolean());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        // Connecting answers with the chat's own result: nobody is logged in here.
        ImServices.SESSIONS.remove(AccountProvider.getSessionId());
        // Removing this session from the chat services makes setUpIMConnectServer fail, and its
        // code and message are passed through as the error text.
        assertEquals("402: not logged in", call("setUpIMConnectServer", "{}").get("error").getAsString());
    }

    @Test
    public void reportsGoToTheLoggerWithTheTraceIdAndLogShowsADebugDialog() {
        // Info logging is turned on so that the reportInfo entry can be found in the log.
        IxriZaLogger.updateLogConfig(new LogConfig.Builder().infoEnable(true).create());
        call("reportInfo", "{\"step\":\"opened\"}");
        assertTrue(SocialWebViewActivityTest.logged("eventName='h5trace'", "reporter=h5", "content={step=opened}", "traceId="));

        // In DEBUG the log action shows its params text in an alert dialog; tearDown switches back
        // to RELEASE.
        IxriZaCore.setDebugHttpEnvironment();
        send("log", "{\"msg\":\"checkpoint\"}", false);
        SdkTestEnv.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("{\"msg\":\"checkpoint\"}", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void unknownActionAnswersInterfaceNotExist() {
        assertEquals("interface not exist", call("noSuchAction", "{}").get("error").getAsString());
    }
}
