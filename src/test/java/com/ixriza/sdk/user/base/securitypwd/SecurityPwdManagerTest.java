/*
 * Checks when SecurityPwdManager offers a security password and what a set request reports. Setup
 * makes the server config list servers s-1 and s-2 and VIP level 3 for the feature, starts the
 * SDK, and waits until the fetched config has the feature switched on. Teardown clears that config
 * again. loginWithEmail replaces the logged-in account with a freshly registered email account;
 * the tests need it because a guest is not offered the feature.
 */
package com.ixriza.sdk.user.base.securitypwd;

import static com.ixriza.testing.SdkTestEnv.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.LoginManager;
import com.ixriza.sdk.user.base.PassportManager;
import com.ixriza.sdk.user.base.Recorder;
import com.ixriza.sdk.user.base.UserTestSupport;
import com.ixriza.sdk.user.base.util.PwdUtil;
import com.ixriza.standin.UserServices;
import com.ixriza.testing.SdkTestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SecurityPwdManagerTest {
    private final Recorder game = new Recorder();
    private Activity activity;

    @Before
    public void setUp() {
        UserServices.safePassConfig(Arrays.asList("s-1", "s-2"), Arrays.asList("3"));
        activity = SdkTestEnv.initSdk();
        UserTestSupport.reset(game);
        // The config arrives asynchronously, and this wait makes every test start with it in
        // place.
        idleUntil(() -> ServerConfigManager.getInstance().getServerConfig().isSafePass());
    }

    @After
    public void tearDown() {
        UserServices.safePassConfig(null, null);
    }

    private void loginWithEmail() {
        Map<String, Object> account = new HashMap<>();
        account.put("identifytype", "email");
        // A random address keeps each registration new, so it cannot clash with an account from
        // another test.
        account.put("email", UUID.randomUUID() + "@example.com");
        account.put("password", PwdUtil.encryptSDKPwd("p"));
        Recorder callback = new Recorder();
        PassportManager.getInstance().register(PassportManager.getInstance(), activity, "email", "page", account, callback);
        idleUntil(() -> callback.has("complete"));
        // Registering saves the account, but making it the logged-in account is a separate step.
        AccountManager.getInstance().setLoginedAccount(AccountManager.getInstance().getAccountFromSp());
    }

    @Test
    public void securityPasswordIsOfferedOnlyToPassportAccountsOnListedServersAndVipLevels() {
        SecurityPwdManager manager = SecurityPwdManager.getInstance();
        LoginManager.getInstance().login(activity, true);
        idleUntil(() -> game.has("loginSuccess"));
        // The third argument is matched against the server list and the fourth against the VIP
        // list. A guest is refused even when both match.
        IxriZaCore.gameOnline("Player", "p-1", "s-1", "3", "1.0.0");
        assertFalse(manager.isSecurityPwdEnable());
        loginWithEmail();
        assertTrue(manager.isSecurityPwdEnable());
        // Only the server changes from the passing case. s-3 is not listed, so the answer is
        // false.
        IxriZaCore.gameOnline("Player", "p-1", "s-3", "3", "1.0.0");
        assertFalse(manager.isSecurityPwdEnable());
        // A listed server with level 4 is refused, because 4 is not in the VIP list.
        IxriZaCore.gameOnline("Player", "p-1", "s-2", "4", "1.0.0");
        assertFalse(manager.isSecurityPwdEnable());

        // After the lists change to s-2 plus an empty entry and VIP level 4, the check still
        // answers false for the last reported role. The wait makes sure the new config is the one
        // being read.
        UserServices.safePassConfig(Arrays.asList("s-2", ""), Arrays.asList("4"));
        ServerConfigManager.getInstance().requestServerConfig();
        idleUntil(() -> ServerConfigManager.getInstance().getServerConfig().getSafePassVipList().contains("4"));
        assertFalse(manager.isSecurityPwdEnable());
    }

    @Test
    public void securityPasswordRequestsStopAtTheirHiddenKeysAndShowTheServerMessage() {
        loginWithEmail();
        Recorder callback = new Recorder();
        SecurityPwdManager.getInstance().setSecurityPwd(activity, "1234", callback);
        idleUntil(() -> callback.has("complete"));
        // Only start and complete arrive, with no success or failure event. The server's error
        // text is shown as a toast.
        assertEquals("[start, complete]", callback.events.toString());
        assertEquals("missing userid", ShadowToast.getTextOfLatestToast());
    }
}
