/*
 * Stand-in for the emoji library's MoonUtils: shows a text with each emoji code such as "[smile]"
 * drawn as a small face. Not part of the SDK.
 */
package com.lqr.emoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MoonUtils {
    private static final Pattern EMOJI = Pattern.compile("\\[[a-z_]+]");

    private MoonUtils() {
    }

    public static void identifyFaceExpression(Context context, View view, String text, int align) {
        if (!(view instanceof TextView)) {
            return;
        }
        TextView textView = (TextView) view;
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        int size = (int) (textView.getTextSize() * 1.2f);
        Matcher matcher = EMOJI.matcher(spannable);
        while (matcher.find()) {
            // Every code matched here, known or not, is drawn as the same plain yellow oval, where
            // the library draws that emoji's own picture.
            ShapeDrawable face = new ShapeDrawable(new OvalShape());
            face.getPaint().setColor(Color.rgb(255, 200, 0));
            face.setBounds(0, 0, size, size);
            spannable.setSpan(new ImageSpan(face, align), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannable);
    }
}
