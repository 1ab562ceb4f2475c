/*
 * Opens a BaseSDKActivity subclass under Robolectric and checks the view tree it builds. The root
 * container is the first child of the notch content container, and the subclass layout sits alone
 * in the content container. The header shows the title, can be hidden, and finishes the activity
 * from its back button.
 */
package com.ixriza.sdk.core.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixriza.sdk.core.R;
import com.ixriza.sdk.core.widget.activity.BaseSDKActivity;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseSDKActivityTest {

    /**
     * Its content layout is the header layout resource itself, which is enough to fill the content
     * container with exactly one child.
     */
    public static class PageActivity extends BaseSDKActivity {
        @Override
        protected int getContentLayoutResId() {
            return R.layout.omt_sdk_base_activity_header;
        }
    }

    @Test
    public void opensInsideTheNotchContainersWithHeaderTitleAndBack() {
        SdkTestEnv.startApp();
        PageActivity activity = Robolectric.buildActivity(PageActivity.class).setup().get();
        ViewGroup notchContent = activity.findViewById(R.id.notch_content_container);
        assertSame(activity.findViewById(R.id.root_container), notchContent.getChildAt(0));
        ViewGroup content = activity.findViewById(R.id.content_container);
        assertEquals(1, content.getChildCount());
        activity.setTitle("Event centre");
        TextView title = activity.findViewById(R.id.header_container).findViewById(R.id.header_title);
        assertEquals("Event centre", title.getText().toString());
        activity.hideHeaderContainer();
        assertEquals(View.GONE, activity.findViewById(R.id.header_container).getVisibility());
        // The back button still works after the header has been hidden.
        activity.findViewById(R.id.header_container).findViewById(R.id.header_back_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
