/*
 * A TextView whose two-argument constructor, the one layout inflation uses, sets the
 * uc_input_frame drawable as its background.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixriza.sdk.user.base.R;

/**
 * 带图标的次要按钮
 */
public class UCNormalIconButton extends TextView {
    public UCNormalIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.uc_input_frame);
    }
}
