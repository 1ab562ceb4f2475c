/*
 * Shows one message at a time by sliding its TextView's translationX with a ValueAnimator, from
 * the bar's right edge until the text is fully off the left. The animator field is both the
 * scrolling flag and the token for which animation may run the end callback, so stop and a new
 * scroll stop older animations from reporting an end.
 */
package com.ixriza.sdk.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The marquee's bar: one line of text that crosses it from right to left. */
public class MarqueeView extends FrameLayout {
    private final TextView text;
    private ValueAnimator animator;

    public MarqueeView(Context context) {
        super(context);
        setBackgroundColor(0x99000000);
        // The bar starts hidden, so nothing shows until IxriZaMarquee makes it visible for a
        // message.
        setVisibility(GONE);
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setSingleLine();
        text.setPadding(0, padding, 0, padding);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
    }

    boolean isScrolling() {
        return animator != null;
    }

    /** Scrolls the message across, times times, at pxPerSecond; end runs when it is done. */
    void scroll(String message, float pxPerSecond, int times, Runnable end) {
        text.setText(message);
        float width = text.getPaint().measureText(message);
        // Measuring the text and setting the width to match lets a line longer than the bar keep
        // its full width rather than being cut to the bar.
        text.getLayoutParams().width = (int) Math.ceil(width);
        text.requestLayout();
        // Before the bar's first layout its width is 0, so the screen width is used as the
        // starting point.
        float from = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        ValueAnimator scroll = ValueAnimator.ofFloat(from, -width);
        // Duration is distance over speed. Example: from 1080 and width 420 at 150 px per second
        // gives 1500 * 1000 / 150 = 10000 ms. The floor of 1 keeps a speed of zero or less from
        // dividing by zero or giving a negative duration.
        scroll.setDuration((long) ((from + width) * 1000 / Math.max(pxPerSecond, 1f)));
        // Example: times 3 gives 2 repeats and 3 crossings; 0 or a negative value still gives one
        // crossing.
        scroll.setRepeatCount(Math.max(times, 1) - 1);
        scroll.setInterpolator(new LinearInterpolator());
        scroll.addUpdateListener(a -> text.setTranslationX((float) a.getAnimatedValue()));
        scroll.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                // The end callback runs only for the current animator. An animator that stop
                // cancelled, or one replaced by a later scroll, ends without calling it.
                if (animator == a) {
                    animator = null;
                    end.run();
                }
            }
        });
        animator = scroll;
        scroll.start();
    }

    void pause() {
        if (animator != null) {
            animator.pause();
        }
    }

    void resume() {
        if (animator != null) {
            animator.resume();
        }
    }

    void stop() {
        // The field is cleared before cancel because cancel fires onAnimationEnd right away; the
        // identity check there then skips the end callback.
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
    }
}
