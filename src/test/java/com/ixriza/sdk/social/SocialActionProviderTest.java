/*
 * Checks that showAccountLogout, reached through ARouterUtil, starts SocialWebViewActivity on the
 * faqH5 site's account/logout page. The source argument is URL-encoded, so the space in uc center
 * becomes %20.
 */
package com.ixriza.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.service.provider.ARouterUtil;
import com.ixriza.sdk.service.provider.SocialActionProviderService;
import com.ixriza.sdk.social.web.SocialWebViewActivity;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialActionProviderTest {

    @Test
    public void accountLogoutOpensTheDeletionPageOfTheFaqSite() {
        // initSdk returns the game activity, which is the activity that starts the web page.
        Activity game = SdkTestEnv.initSdk();
        ARouterUtil.navigation(SocialActionProviderService.class).showAccountLogout(game, "uc center");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(SocialWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SdkHttpUrlManager.getBaseUrl("faqH5") + "account/logout?source=uc%20center", intent.getStringExtra(SocialWebViewActivity.KEY_URL));
    }
}
