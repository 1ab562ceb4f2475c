/*
 * Drives IxriZaShare against a Robolectric activity and records each ShareCallback answer as text
 * in results, so one string comparison checks which callbacks fired and in what order. Link
 * sharing starts an intent for result aimed at an installed app's package, and the test feeds the
 * result back through onShareResult with its request code. Photo sharing wraps a send intent in a
 * chooser carrying a content URI. Failures answer through the callback with a code and start no
 * activity.
 */
package com.ixriza.sdk.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixriza.sdk.callback.share.ShareCallback;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IxriZaShareTest {
    private Activity activity;
    /**
     * Each callback appends a short token ending in a semicolon, so several answers join in call
     * order.
     */
    private final StringBuilder results = new StringBuilder();
    private final ShareCallback callback = new ShareCallback() {
        @Override
        public void onShareSuccess() {
            results.append("success;");
        }

        @Override
        public void onShareFailed(int code, String message) {
            results.append("failed ").append(code).append(';');
        }

        @Override
        public void onShareUnknownResult() {
            results.append("unknown;");
        }

        @Override
        public void onShareCancel() {
            results.append("cancel;");
        }
    };

    @Before
    public void setUp() {
        SdkTestEnv.startApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void linkGoesToTheInstalledPlatformAndItsResultComesBack() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // The package manager reports the app as installed only after installPackage; without it
        // the share fails with code 2, as the last test shows.
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        IxriZaShare.share(IxriZaShare.FACEBOOK, activity, "https://game.example/event", "Event", "Join us", null, "event", callback);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.katana", sent.intent.getPackage());
        // The text extra is the description, a newline, then the link.
        assertEquals("Join us\nhttps://game.example/event", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
        IxriZaShare.onShareResult(sent.requestCode, Activity.RESULT_OK, null);
        // A second result for the same request code gives no second callback: only one success is
        // recorded.
        IxriZaShare.onShareResult(sent.requestCode, Activity.RESULT_OK, null);
        assertEquals("success;", results.toString());
    }

    @Test
    public void photoGoesThroughTheSystemChooserAsAContentUri() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        IxriZaShare.sharePhoto(IxriZaShare.MORE, activity, null, bitmap, "my base", "base", callback);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("image/*", send.getType());
    }

    @Test
    public void missingAppUnknownPlatformAndMissingPhotoAnswerThroughTheCallback() {
        // Four calls but three tokens: the missing app answers failed 2, COPYLINK failed 5, the
        // missing bitmap failed 1, and the call with a null activity adds nothing.
        IxriZaShare.share(IxriZaShare.WHATSAPP, activity, "u", "t", "d", null, "b", callback);
        IxriZaShare.share(IxriZaShare.COPYLINK, activity, "u", "t", "d", null, "b", callback);
        IxriZaShare.sharePhoto(IxriZaShare.INSTAGRAM, activity, null, null, "c", "b", callback);
        IxriZaShare.share(IxriZaShare.FACEBOOK, null, "u", "t", "d", null, "b", callback);
        assertEquals("failed 2;failed 5;failed 1;", results.toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
