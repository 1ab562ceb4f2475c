/*
 * Stacks two ImageViews that fill the widget, with the avatar below and the frame on top. Each one
 * is filled from its URL through Glide, or from a drawable resource when the URL is empty.
 */
package com.ixriza.im.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * A player's avatar with its frame drawn over it. Each comes from a URL, or from the default
 * drawable when there is no URL.
 */
public class ImAvatarWidget extends FrameLayout {
    private final ImageView avatar;
    private final ImageView frame;

    public ImAvatarWidget(Context context) {
        this(context, null);
    }

    public ImAvatarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        avatar = new ImageView(context);
        frame = new ImageView(context);
        // Only the avatar is cropped to fill the widget; the frame keeps ImageView's default
        // scaling.
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(avatar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added after the avatar so that the frame draws over it.
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAvatarAndFrame(String frameUrl, String avatarUrl, int defaultFrameRes, int defaultAvatarRes) {
        show(frame, frameUrl, defaultFrameRes);
        show(avatar, avatarUrl, defaultAvatarRes);
    }

    private void show(ImageView view, String url, int defaultRes) {
        if (TextUtils.isEmpty(url)) {
            // A resource id of 0 or less means there is no default, so the view is cleared instead
            // of keeping an old image.
            if (defaultRes > 0) {
                view.setImageResource(defaultRes);
            } else {
                view.setImageDrawable(null);
            }
        } else {
            // Glide ties the load to this view. The default drawable only shows as a placeholder
            // while the URL loads, and a negative id is passed as 0.
            Glide.with(this).load(url).placeholder(defaultRes > 0 ? defaultRes : 0).into(view);
        }
    }
}
