/*
 * Checks two account widgets by building them on a plain Activity and reading their inner views by
 * id. One test covers which text EmailAccountStatusView shows for an email, a mobile or a guest
 * account. The other covers which email input takes part in autofill.
 */
package com.ixriza.sdk.user.base.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixriza.sdk.user.base.R;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountWidgetsTest {

    @Test
    public void statusViewShowsTheBoundEmailOrMobileElseThePlaceholder() {
        SdkTestEnv.startApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EmailAccountStatusView view = new EmailAccountStatusView(activity);
        TextView text = view.findViewById(R.id.tvEmail);
        view.setAccountInfo(AccountInfo.parseAccountInfo("{\"userid\":\"1\",\"name\":\"a@example.com\",\"email\":\"a@example.com\"}"));
        assertEquals("a@example.com", text.getText().toString());
        // A mobile account is shown as area code, a space, then the number: "+86" and
        // "13800000000" become "+86 13800000000".
        view.setAccountInfo(AccountInfo.parseAccountInfo("{\"userid\":\"2\",\"mobile\":\"13800000000\",\"areacode\":\"+86\"}"));
        assertEquals("+86 13800000000", text.getText().toString());
        // An account with neither email nor mobile falls back to the placeholder string resource.
        view.setAccountInfo(AccountInfo.parseAccountInfo("{\"userid\":\"3\",\"guest\":true}"));
        assertEquals(activity.getString(R.string.sdk_uc_bind_placeholder_title), text.getText().toString());
    }

    @Test
    public void onlyTheAutofillEmailInputTakesPartInAutofill() {
        SdkTestEnv.startApp();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both views hold their field under etEmail, but only the autofill variant marks it as
        // important for autofill.
        EditText plain = new EmailInputView(activity, null, 0).findViewById(R.id.etEmail);
        EditText autofill = new EmailInputEnableAutofillView(activity).findViewById(R.id.etEmail);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO, plain.getImportantForAutofill());
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, autofill.getImportantForAutofill());
    }
}
