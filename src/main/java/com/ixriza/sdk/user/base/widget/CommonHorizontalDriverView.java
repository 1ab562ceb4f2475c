/*
 * Draws a title between two light gray rules. Each rule has width 0 and weight 1, so the two split
 * the space left by the text equally and the text stays centered.
 */
package com.ixriza.sdk.user.base.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 两侧带分隔线的标题
 */
public class CommonHorizontalDriverView extends LinearLayout {
    private final TextView textView;
    private final View left;
    private final View right;

    public CommonHorizontalDriverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        left = line(context);
        textView = new TextView(context);
        textView.setPadding(16, 0, 16, 0);
        right = line(context);
        // A height of 1 makes each rule a one-pixel line.
        addView(left, new LayoutParams(0, 1, 1));
        addView(textView);
        addView(right, new LayoutParams(0, 1, 1));
    }

    private static View line(Context context) {
        View view = new View(context);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setShowDiverLine(boolean show) {
        // INVISIBLE rather than GONE keeps the rules' space, so hiding them does not move the
        // title.
        left.setVisibility(show ? VISIBLE : INVISIBLE);
        right.setVisibility(show ? VISIBLE : INVISIBLE);
    }
}
