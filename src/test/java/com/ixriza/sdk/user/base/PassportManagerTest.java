/*
 * Runs PassportManager's account flows end to end: email and mobile registration, password login
 * and reset, SMS codes, existence checks, guest binding, deletion checks through AccountProvider,
 * and modifyPassword. Requests are built as string-keyed maps by params. They are fired through
 * call, which hands a fresh Recorder to the request and waits for its onComplete, and each test
 * then checks the events that recorder heard. Random emails and time-based phone numbers make each
 * test register an identity of its own, and SMS codes are read back from UserServices after each
 * send.
 */
package com.ixriza.sdk.user.base;

import static com.ixriza.testing.SdkTestEnv.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult;
import com.ixriza.sdk.user.base.util.PwdUtil;
import com.ixriza.standin.UserServices;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PassportManagerTest {
    /**
     * Installed by setUp as the game's listener, so the reloads and logins that passport calls
     * trigger land here.
     */
    private final Recorder game = new Recorder();
    private PassportManager passport;
    private Activity activity;

    @Before
    public void setUp() {
        activity = SdkTestEnv.initSdk();
        passport = PassportManager.getInstance();
        UserTestSupport.reset(game);
    }

    /**
     * Pairs arguments as key, value, key, value, so params("a", 1, "b", 2) gives {a=1, b=2}. A
     * later duplicate key overwrites the earlier one. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * A random UUID local part, so each call yields a different address.
     */
    private static String newEmail() {
        return UUID.randomUUID() + "@example.com";
    }

    /**
     * Waits only for onComplete, so the request must end with it; the returned recorder holds
     * every event heard up to then.
     */
    private Recorder call(java.util.function.Consumer<Recorder> request) {
        Recorder callback = new Recorder();
        request.accept(callback);
        idleUntil(() -> callback.has("complete"));
        return callback;
    }

    /**
     * Sends a registration code and fails the test unless the send succeeds. The code is looked up
     * under area code and number joined, so ("+86", "13800000123") reads "+8613800000123".
     */
    private String sendSms(String areaCode, String mobile) {
        AtomicReference<String> result = new AtomicReference<>();
        passport.sendVerifyCodeToMobileV5(activity, "register", params("areacode", areaCode, "mobile", mobile), new VerifyCodeApiActionCallback() {
            public void onStart() { }
            public void onComplete() { }
            public void onSuccess() { result.set("sent"); }
            public void onFailed(String rtnCode, Throwable throwable) { result.set(rtnCode); }
        });
        // onSuccess stores "sent" and onFailed stores the server's code, so the wait ends either
        // way.
        idleUntil(() -> result.get() != null);
        assertEquals("sent", result.get());
        return UserServices.sentCode(areaCode + mobile);
    }

    @Test
    public void registeredEmailAccountLogsInAndAWrongPasswordIsRefusedWithTheServerCode() {
        String email = newEmail();
        Map<String, Object> account = params("identifytype", "email", "email", email, "password", PwdUtil.encryptSDKPwd("secret1"));
        assertTrue(call(cb -> passport.register(passport, activity, "email", "page", account, cb)).has("success"));
        AccountInfo registered = AccountManager.getInstance().getAccountFromSp();
        assertEquals(email, registered.getName());
        // The auto-login session, keyed by the email, is the user id followed by the session id.
        assertEquals(registered.getUserId() + registered.getSessionId(), passport.getAutoLoginSession(email));
        assertEquals(email, UserLoginCacheManager.getUserList().get(0).getName());
        // Registering makes the game reload.
        assertTrue(game.has("reload"));

        // Logs the account out before logging back in with the password.
        AccountManager.getInstance().updateAccount(null);
        assertTrue(call(cb -> passport.login(passport, activity, "email", "page", account, cb)).has("success"));
        assertEquals(activity.getString(R.string.sdk_logged_in_message), ShadowToast.getTextOfLatestToast());
        // A silent login afterwards resumes the registered user.
        LoginManager.getInstance().login(activity, true);
        idleUntil(() -> game.has("loginSuccess"));
        assertEquals(registered.getUserId(), AccountProvider.getUserId());

        Map<String, Object> wrong = params("identifytype", "email", "email", email, "password", PwdUtil.encryptSDKPwd("secret2"));
        Recorder refused = call(cb -> passport.login(passport, activity, "email", "page", wrong, cb));
        // The same email with another password is refused with server code 20002.
        assertTrue(refused.has("serverError:20002"));
        assertTrue(refused.has("failed"));
        assertFalse(refused.has("success"));
    }

    @Test
    public void mobileAccountNeedsTheSmsCodeAndItsPasswordCanBeReset() {
        // An 11-digit number starting 138 that varies per run: a nanoTime of 123456789012 leaves
        // 56789012, giving 13856789012.
        String mobile = String.valueOf(13800000000L + (System.nanoTime() % 100000000L));
        Map<String, Object> account = params("identifytype", "mobile", "areacode", "+86", "mobile", mobile,
                "password", PwdUtil.encryptSDKPwd("pw-1"), "verifycode", "000000");
        // Fails while no code has been sent to this number.
        assertTrue(call(cb -> passport.register(passport, activity, "mobile", "page", account, cb)).has("failed"));

        account.put("verifycode", sendSms("+86", mobile));
        assertTrue(call(cb -> passport.register(passport, activity, "mobile", "page", account, cb)).has("success"));
        // Makes the registered account current, so the reset below can be seen replacing its
        // session.
        AccountManager.getInstance().setLoginedAccount(AccountManager.getInstance().getAccountFromSp());
        String oldSession = AccountManager.getInstance().getLoginedAccount().getSessionId();

        String code = sendSms("+86", mobile);
        // Checking a code and resetting use separate sends; the reset gets its own fresh code.
        assertTrue(call(cb -> passport.checkVerifyCode(activity, params("areacode", "+86", "mobile", mobile, "verifycode", code), cb)).has("success"));
        Map<String, Object> reset = params("areacode", "+86", "mobile", mobile, "verifycode", sendSms("+86", mobile),
                "password", PwdUtil.encryptSDKPwd("pw-2"));
        assertTrue(call(cb -> passport.resetPassword(activity, reset, cb)).has("success"));
        AccountInfo current = AccountManager.getInstance().getLoginedAccount();
        // The reset issues a new session and writes it to the saved account too.
        assertFalse(oldSession.equals(current.getSessionId()));
        assertEquals(current.getSessionId(), AccountManager.getInstance().getAccountFromSp().getSessionId());

        account.put("password", PwdUtil.encryptSDKPwd("pw-2"));
        // The original parameter map, now with the new password, logs in again.
        assertTrue(call(cb -> passport.login(passport, activity, "mobile", "page", account, cb)).has("success"));
    }

    @Test
    public void checksTellWhetherAPassportExists() {
        String email = newEmail();
        call(cb -> passport.register(passport, activity, "email", "page",
                params("identifytype", "email", "email", email, "password", PwdUtil.encryptSDKPwd("p")), cb));
        AtomicReference<String> identify = new AtomicReference<>();
        // Both requests go out before the single wait, so they run side by side.
        passport.checkIdentifyId(activity, params("identifytype", "email", "email", email), new CheckIdentifyIdCallback() {
            public void onStart() { }
            public void onComplete() { }
            public void onSuccess(boolean created, boolean existed, boolean valid, boolean bound) {
                identify.set(created + "," + existed + "," + valid + "," + bound);
            }
            public void onFailed(Throwable throwable) { identify.set("failed"); }
        });
        AtomicReference<PassportAccountCheckResult> check = new AtomicReference<>();
        passport.passportAccountCheck(activity, params("email", newEmail()), new PassportAccountCheckCallback() {
            public void onStart() { }
            public void onComplete() { }
            public void onSuccess(PassportAccountCheckResult result) { check.set(result); }
            public void onFailed(Throwable throwable) { }
        });
        idleUntil(() -> identify.get() != null && check.get() != null);
        // created, existed, valid and bound, in that order, are all true for the just-registered
        // email.
        assertEquals("true,true,true,true", identify.get());
        // An address never registered has no passport and is not valid.
        assertFalse(check.get().isPassportCreated());
        assertFalse(check.get().isValidFlag());
    }

    @Test
    public void guestBindsAnEmailAndKeepsItsUserId() {
        // A silent login with nothing saved gives the account to bind.
        LoginManager.getInstance().login(activity, true);
        idleUntil(() -> game.has("loginSuccess"));
        String userId = AccountProvider.getUserId();
        String email = newEmail();
        Map<String, Object> bind = params("identifytype", "email", "userid", userId, "email", email, "password", PwdUtil.encryptSDKPwd("p"));
        assertTrue(call(cb -> passport.bind(activity, "email", "page", bind, cb)).has("success"));
        AccountInfo bound = AccountManager.getInstance().getLoginedAccount();
        assertEquals(userId, bound.getUserId());
        assertEquals(email, bound.getEmail());
        assertFalse(bound.isGuest());

        // Repeating the identical bind fails.
        assertTrue(call(cb -> passport.bind(activity, "email", "page", bind, cb)).has("failed"));
    }

    @Test
    public void deletionChecksReachTheWebPageThroughTheAccountProvider() {
        String email = newEmail();
        call(cb -> passport.register(passport, activity, "email", "page",
                params("identifytype", "email", "email", email, "password", PwdUtil.encryptSDKPwd("p")), cb));
        String userId = AccountManager.getInstance().getAccountFromSp().getUserId();
        AtomicReference<Map<String, Object>> type = new AtomicReference<>();
        AtomicReference<Map<String, Object>> check = new AtomicReference<>();
        // Both answers arrive as maps through the method-reference callbacks.
        AccountProvider.getUserVerifyType(activity, params("userid", userId), type::set);
        AccountProvider.checkUserDeletion(activity, params("userid", userId, "password", "wrong"), check::set);
        idleUntil(() -> type.get() != null && check.get() != null);
        assertEquals("email", type.get().get("verifytype"));
        // A wrong password yields code "20002" in the map, the same code as the refused login.
        assertEquals("20002", check.get().get("code"));
    }

    @Test
    public void passwordChangeStopsAtItsHiddenRequestKeys() {
        call(cb -> passport.register(passport, activity, "email", "page",
                params("identifytype", "email", "email", newEmail(), "password", PwdUtil.encryptSDKPwd("p")), cb));
        Recorder modify = call(cb -> passport.modifyPassword(activity, "p", "q", cb));
        // Only start and complete: neither success nor failure is reported, and the user sees the
        // "missing userid" toast.
        assertEquals("[start, complete]", modify.events.toString());
        assertEquals("missing userid", ShadowToast.getTextOfLatestToast());
        // No infoChanged:1 reaches the game's listener.
        assertFalse(game.has("infoChanged:1"));
    }
}
