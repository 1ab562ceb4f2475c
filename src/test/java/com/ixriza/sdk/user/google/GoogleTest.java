/*
 * Runs Google sign-in flows end to end against the server. The flows are registering and logging
 * in through GoogleLoginHelper, binding and logging in through GoogleUserAuthenticator, and
 * opening achievements through GoogleManager. Each flow starts an activity for result.
 * chooserReturns waits for that request, builds the result a sign-in would give, and forwards it
 * to GoogleManager.onActivityResult as a game would. The server auth code comes from
 * UserServices.googleAuthCode, so the server sees the same id and display name the account
 * carries. The game Recorder collects the callbacks the SDK sends to the game.
 */
package com.ixriza.sdk.user.google;

import static com.ixriza.testing.SdkTestEnv.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.entry.OneMTSDK;
import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.PassportManager;
import com.ixriza.sdk.user.base.Recorder;
import com.ixriza.sdk.user.base.UserTestSupport;
import com.ixriza.sdk.user.base.model.IxriZaUserInfo;
import com.ixriza.sdk.user.base.util.PwdUtil;
import com.ixriza.standin.UserServices;
import com.ixriza.testing.SdkTestEnv;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {
    private final Recorder game = new Recorder();
    private Activity activity;

    @Before
    public void setUp() {
        activity = SdkTestEnv.initSdk();
        UserTestSupport.reset(game);
        GoogleManager.getInstance().setServerClientId("game-web-client.apps.googleusercontent.com");
    }

    /** What the device's Google chooser returns to the game activity, forwarded as a game does. */
    private void chooserReturns(String googleId, int statusCode) throws JSONException {
        // The sign-in request may only be started once queued work runs, so the test waits for it
        // rather than reading it at once.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 9001 is the request code the sign-in request was started with, and the same code is
        // passed back below.
        assertEquals(9001, request.requestCode);
        Intent data = new Intent();
        if (statusCode == 0) {
            // On success the account is parsed from JSON by the library's GoogleSignInAccount.zab,
            // with the display name "Player <id>". For example, id g-1 gives "Player g-1", which
            // the tests later read back as the account's Google name.
            data.putExtra("googleSignInAccount", GoogleSignInAccount.zab("{\"id\":\"" + googleId + "\",\"displayName\":\"Player "
                    + googleId + "\",\"serverAuthCode\":\"" + UserServices.googleAuthCode(googleId, "Player " + googleId)
                    + "\",\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"" + googleId + "\",\"grantedScopes\":[]}"));
        } else {
            // Any other status code is returned as a failed Status, such as SIGN_IN_CANCELLED
            // below.
            data.putExtra("googleSignInStatus", new Status(statusCode));
        }
        // RESULT_OK is sent even for a failure, because the outcome travels in the extras.
        GoogleManager.getInstance().onActivityResult(request.requestCode, Activity.RESULT_OK, data);
    }

    /**
     * Starts a request with a new Recorder, answers the sign-in with success for googleId, and
     * waits until the request completes. The caller then checks for success or failure.
     */
    private Recorder callback(java.util.function.Consumer<Recorder> request, String googleId) throws JSONException {
        Recorder callback = new Recorder();
        request.accept(callback);
        chooserReturns(googleId, 0);
        idleUntil(() -> callback.has("complete"));
        return callback;
    }

    @Test
    public void registeredGoogleUserLogsInThroughTheHelper() throws Exception {
        String googleId = "g-" + UUID.randomUUID();
        Recorder google = new Recorder();
        GoogleManager.getInstance().setOnGoogleLoginListener(() -> google.events.add("googleLogin"));
        assertTrue(callback(cb -> GoogleLoginHelper.getInstance().registerWithGoogle(activity, cb), googleId).has("success"));
        String userId = AccountManager.getInstance().getAccountFromSp().getUserId();
        // Registering a new Google user also tells the game to reload.
        assertTrue(game.has("reload"));

        // With the saved account cleared, the user id check below can only pass if the Google
        // login restores it.
        AccountManager.getInstance().updateAccount(null);
        assertTrue(callback(cb -> GoogleLoginHelper.getInstance().loginWithGoogle(activity, "page", cb), googleId).has("success"));
        // The same Google id maps back to the user id created at registration.
        assertEquals(userId, AccountManager.getInstance().getAccountFromSp().getUserId());
        assertEquals("Player " + googleId, AccountManager.getInstance().getAccountFromSp().getGoogleName());
        assertTrue(google.has("googleLogin"));
        assertEquals(activity.getString(R.string.sdk_logged_in_message), ShadowToast.getTextOfLatestToast());
    }

    private void loginWithEmail() {
        Map<String, Object> email = new HashMap<>();
        email.put("identifytype", "email");
        email.put("email", UUID.randomUUID() + "@example.com");
        email.put("password", PwdUtil.encryptSDKPwd("p"));
        Recorder registered = new Recorder();
        PassportManager.getInstance().register(PassportManager.getInstance(), activity, "email", "page", email, registered);
        idleUntil(() -> registered.has("complete"));
        AccountManager.getInstance().setLoginedAccount(AccountManager.getInstance().getAccountFromSp());
    }

    @Test
    public void authenticatorBindsLogsInAndReportsCancelsAndRefusals() throws Exception {
        loginWithEmail();
        // Kept so the test can show that a later Google login restores this same account.
        String userId = AccountProvider.getUserId();

        Recorder caller = new Recorder();
        GoogleManager.getInstance().setOnGoogleBindListener(new OnGoogleBindListener() {
            public void onBindSuccess(IxriZaUserInfo userInfo) { caller.events.add("bindListener:" + userInfo.getBindPlatforms().get(0).getPlatformCode()); }
            public void onBindFailed() { caller.events.add("bindListenerFailed"); }
        });
        String googleId = "g-" + UUID.randomUUID();
        GoogleUserAuthenticator.getInstance().bind(activity, false, caller);
        chooserReturns(googleId, 0);
        // A successful bind reaches three places: the caller with platform code 10, the bind
        // listener, and the game.
        idleUntil(() -> caller.has("platformBound:10"));
        assertTrue(caller.has("bindListener:10"));
        assertTrue(game.has("bound:10"));

        GoogleUserAuthenticator.getInstance().bind(activity, false, caller);
        chooserReturns(googleId, 0);
        // Binding the same Google id again fails on the caller with 20003.
        idleUntil(() -> caller.has("platformBoundFail:20003"));

        GoogleUserAuthenticator.getInstance().login(activity, caller);
        chooserReturns(googleId, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
        // A cancelled sign-in is reported at once, without waiting for the looper.
        assertTrue(caller.has("cancel:10"));

        AccountManager.getInstance().updateAccount(null);
        GoogleUserAuthenticator.getInstance().login(activity, caller);
        chooserReturns(googleId, 0);
        idleUntil(() -> caller.has("platformLogin:10"));
        // The bound Google id logs back into the email account.
        assertEquals(userId, AccountProvider.getUserId());
        assertTrue(game.has("loginSuccess:" + userId));

        GoogleUserAuthenticator.getInstance().login(activity, caller);
        chooserReturns("g-" + UUID.randomUUID(), 0);
        // A Google id the server has never seen fails login with 20001.
        idleUntil(() -> caller.has("platformLoginFail:20001"));
    }

    @Test
    public void achievementsOpenForTheNewlySignedInPlayerWhoIsBoundAndCanUnlock() throws Exception {
        Recorder earlier = new Recorder();
        // Registers another Google player first, so the playerId check below shows that the newest
        // sign-in is the one used.
        GoogleUserAuthenticator.getInstance().register(activity, earlier);
        chooserReturns("g-" + UUID.randomUUID(), 0);
        idleUntil(() -> earlier.has("platformRegister:10"));
        loginWithEmail();

        String googleId = "g-" + UUID.randomUUID();
        GoogleManager.getInstance().displayAchievement();
        chooserReturns(googleId, 0);
        // The achievements request starts only after the sign-in binds the new Google id to the
        // email account, so the test waits for both.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null && game.has("bound:10"));
        ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
        // 9002 is the achievements screen's request code, distinct from the sign-in's 9001.
        assertEquals(9002, achievements.requestCode);
        assertEquals(googleId, achievements.intent.getStringExtra("playerId"));
        assertEquals("Player " + googleId, AccountManager.getInstance().getLoginedAccount().getGoogleName());

        GoogleManager.getInstance().unlockAchievement("first-win");
        // Unlocks are recorded per Google player id and arrive asynchronously.
        idleUntil(() -> AchievementsClient.unlockedBy(googleId).contains("first-win"));

        GoogleManager.getInstance().showVideoOverlay();
        // Video overlay is not supported here, so the SDK shows a message instead of opening
        // anything.
        assertEquals(activity.getString(R.string.sdk_record_video_not_support_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void achievementsThatArriveAfterTheSdkIsReleasedOpenNothing() throws Exception {
        GoogleManager.getInstance().displayAchievement();
        chooserReturns("g-" + UUID.randomUUID(), 0);
        // The release call comes after the sign-in result is handed over but before the main
        // looper runs the follow-up work.
        OneMTSDK.release();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
