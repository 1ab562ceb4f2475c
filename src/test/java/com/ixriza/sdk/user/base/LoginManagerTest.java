/*
 * Exercises LoginManager's silent, interactive, channel and session-verification logins, watching
 * the outcome through a Recorder installed as the game's listener. Each test starts from
 * UserTestSupport.reset and logs in or saves a session. It then takes the user centre offline or
 * corrupts the saved session, to see which saved state a login falls back on and what it clears.
 */
package com.ixriza.sdk.user.base;

import static com.ixriza.testing.SdkTestEnv.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.ixriza.sdk.core.config.SDKConfigManager;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {
    private final Recorder game = new Recorder();
    private Activity activity;

    @Before
    public void setUp() {
        activity = SdkTestEnv.initSdk();
        UserTestSupport.reset(game);
    }

    private String login(boolean silent) {
        // Counts earlier successes first, because a test may log in several times and has would
        // already be true after the first.
        long before = game.count("loginSuccess");
        LoginManager.getInstance().login(activity, silent);
        idleUntil(() -> game.count("loginSuccess") > before);
        return AccountProvider.getUserId();
    }

    @Test
    public void loginResumesTheSavedSessionAndFallsBackToItOffline() throws Exception {
        String userId = login(true);
        assertFalse(userId.isEmpty());
        assertEquals(userId, AccountManager.getInstance().getAccountFromSp().getUserId());
        // A second silent login resumes the saved account and returns the same id.
        assertEquals(userId, login(true));

        UserTestSupport.userCenterOffline();
        // With the user centre unreachable, the saved account still logs in and the listener hears
        // that same user id.
        assertEquals(userId, login(true));
        assertTrue(game.has("loginSuccess:" + userId));
    }

    @Test
    public void failedLoginWithNothingSavedBlocksLaterAutoLogins() throws Exception {
        UserTestSupport.userCenterOffline();
        LoginManager.getInstance().login(activity, true);
        idleUntil(() -> game.has("loginFailed"));
        // A failure with nothing saved to fall back on sets the stored business-error flag.
        assertTrue(AccountManager.getInstance().getV3LoginBusinessError());

        // Restoring the real hosts is not enough; the next silent login still fails.
        SdkHttpUrlManager.init(SDKConfigManager.getSDKConfig().urlHosts);
        LoginManager.getInstance().login(activity, true);
        // Checked without idling, so the second failure is already recorded when login returns.
        assertEquals(2, game.count("loginFailed"));
        assertEquals("", AccountProvider.getUserId());
    }

    @Test
    public void refusedSessionStopsAutoLoginAndTheDialogReloadsTheGame() {
        login(true);
        AccountInfo saved = AccountManager.getInstance().getAccountFromSp();
        // A session id the server refuses, written both to the saved account and to the passport's
        // auto-login store.
        saved.setSessionId("stale");
        AccountManager.getInstance().saveAccountToSp(saved);
        PassportManager.getInstance().saveAutoLoginSession(saved);

        // The overload without the silent flag; the refused session ends in a dialog.
        LoginManager.getInstance().login(activity);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(AccountManager.getInstance().getV3LoginBusinessError());
        assertFalse(AccountManager.getInstance().getAccountFromSp().isCanAutoLogin());
        // The auto-login session for that user is emptied, not just flagged.
        assertEquals("", PassportManager.getInstance().getAutoLoginSession(saved.getUserId()));

        // The dialog's positive button makes the game reload with nobody logged in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> game.has("reload"));
        assertEquals("", AccountProvider.getUserId());
    }

    @Test
    public void channelLoginFallsBackOfflineOnlyForTheSavedChannelUser() throws Exception {
        LoginManager.getInstance().loginWithChannel(activity, "hw", "player-7");
        idleUntil(() -> game.has("loginSuccess"));
        String userId = AccountProvider.getUserId();
        assertEquals(userId, AccountManager.getInstance().getChannelInfoFromSp().getUserId());

        UserTestSupport.userCenterOffline();
        LoginManager.getInstance().loginWithChannel(activity, "hw", "player-7");
        idleUntil(() -> game.count("loginSuccess") == 2);
        assertEquals(userId, AccountProvider.getUserId());
        // The offline fallback covers only the saved channel user; another player id on the same
        // channel fails.
        LoginManager.getInstance().loginWithChannel(activity, "hw", "player-8");
        idleUntil(() -> game.has("loginFailed"));
    }

    @Test
    public void verifiedSessionLogsItsAccountInAndAnExpiredOneIsRefused() {
        String userId = login(true);
        AccountInfo account = AccountManager.getInstance().getLoginedAccount();
        Recorder callback = new Recorder();
        LoginManager.getInstance().verifySessionIdNew(activity, "email", account.getName(), userId, account.getSessionId(),
                false, false, "page", callback);
        idleUntil(() -> callback.has("complete"));
        assertTrue(callback.has("success"));
        // Two successes for this user: the login, then the verified session logging the account in
        // again.
        assertEquals(2, game.count("loginSuccess:" + userId));

        Recorder expired = new Recorder();
        // An unknown session id is refused with server code 20005, recorded through onServerError
        // alongside onFailed.
        LoginManager.getInstance().verifySessionIdNew(activity, "email", "", userId, "expired", true, false, "page", expired);
        idleUntil(() -> expired.has("complete"));
        assertTrue(expired.has("serverError:20005"));
        assertTrue(expired.has("failed"));
        assertFalse(expired.has("success"));
    }

    @Test
    public void userInfoRequestStopsAtItsHiddenKeyAndKeepsTheAccount() {
        String userId = login(true);
        final Recorder callback = new Recorder();
        // An anonymous callback forwards to the recorder, and records onAccountDelete itself as
        // "deleted".
        LoginManager.getInstance().getUserInfo(userId, new SyncUserInfoApiActionCallback() {
            public void onStart() { callback.onStart(); }
            public void onComplete() { callback.onComplete(); }
            public void onSuccess() { callback.onSuccess(); }
            public void onFailed() { callback.onFailed(); }
            public void onAccountDelete() { callback.events.add("deleted"); }
        });
        idleUntil(() -> callback.has("complete"));
        // The exact order, with no success and no deletion; the failure leaves the account logged
        // in.
        assertEquals("[start, failed, complete]", callback.events.toString());
        assertEquals(userId, AccountProvider.getUserId());
    }
}
