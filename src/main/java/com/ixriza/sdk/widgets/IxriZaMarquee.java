/*
 * All state is static and is touched only inside MAIN posts or scroll callbacks, so the queue and
 * the flags are never read by two threads at once. next() is the one place that takes a message
 * from the queue. It is reached from a post, from NEXT after the gap, or from setMarqueeConfig and
 * showMarquee. It hands the message to MarqueeView.scroll, whose end callback schedules either
 * NEXT or DISMISS.
 */
package com.ixriza.sdk.widgets;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * A marquee over the game: the messages added cross a bar one after another. The game sets where the
 * bar is and how it runs with {@link #setMarqueeConfig}; until then, messages wait. Every call may come
 * from any thread; the work is done on the main thread.
 */
public final class IxriZaMarquee {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Only main-thread code touches this plain ArrayDeque. addAll appends at the tail and poll
     * takes the head, so messages show in the order they were added.
     */
    private static final Deque<String> MESSAGES = new ArrayDeque<>();
    private static MarqueeView view;
    /**
     * Pixels per second, already multiplied by the screen density in setMarqueeConfig.
     */
    private static float speed;
    private static int repeatCount;
    private static float displayInterval;
    private static float dismissTimeInterval;
    private static boolean hidden;
    /** A message is crossing, or the pause after it has not ended. */
    private static boolean busy;
    /**
     * NEXT and DISMISS are single fixed instances so that removeCallbacks can cancel exactly what
     * postDelayed scheduled.
     */
    private static final Runnable NEXT = IxriZaMarquee::next;
    private static final Runnable DISMISS = () -> view.setVisibility(View.GONE);

    private IxriZaMarquee() {
    }

    /**
     * @param speed               dp per second
     * @param repeatCount         how many times each message crosses
     * @param originY             the bar's top, as a part of the screen's height
     * @param displayInterval     seconds between one message and the next
     * @param dismissTimeInterval seconds the bar stays after the last message
     */
    public static void setMarqueeConfig(FragmentActivity activity, float speed, int repeatCount, float originY,
                                        float displayInterval, float dismissTimeInterval) {
        MAIN.post(() -> {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Example: 50 dp per second at density 3 becomes 150 px per second.
            IxriZaMarquee.speed = speed * metrics.density;
            IxriZaMarquee.repeatCount = repeatCount;
            IxriZaMarquee.displayInterval = displayInterval;
            IxriZaMarquee.dismissTimeInterval = dismissTimeInterval;
            // A config from another activity stops the old bar and takes it off its parent. Busy
            // is reset because the old bar's end callback will no longer run.
            if (view == null || view.getContext() != activity) {
                if (view != null) {
                    view.stop();
                    ((ViewGroup) view.getParent()).removeView(view);
                    busy = false;
                }
                // The bar is added over the activity's content view, full width, with its own
                // height.
                view = new MarqueeView(activity);
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin = (int) (originY * metrics.heightPixels);
            view.requestLayout();
            next();
        });
    }

    public static void addMarqueeMessages(List<String> messages) {
        MAIN.post(() -> {
            MESSAGES.addAll(messages);
            // While a message is crossing or waiting out its gap, the new ones wait for that
            // message's end callback.
            if (!busy) {
                next();
            }
        });
    }

    /** Hides the bar; the message crossing it stops where it is until showMarquee. */
    public static void hideMarquee() {
        MAIN.post(() -> {
            hidden = true;
            if (view != null) {
                // Pausing keeps the animator, so isScrolling stays true and showMarquee can resume
                // the same message.
                view.pause();
                view.setVisibility(View.GONE);
            }
        });
    }

    public static void showMarquee() {
        MAIN.post(() -> {
            hidden = false;
            // Without a scroll in progress, next() starts the next waiting message. If a NEXT had
            // run while the bar was hidden, it found hidden set and left busy false, so nothing
            // else would restart the queue.
            if (view != null && view.isScrolling()) {
                view.setVisibility(View.VISIBLE);
                view.resume();
            } else if (!busy) {
                next();
            }
        });
    }

    public static void clearMarqueeMessages() {
        MAIN.post(() -> {
            MESSAGES.clear();
            // Pending NEXT and DISMISS posts are dropped so a cleared bar does not reappear or
            // pick up a new message later.
            MAIN.removeCallbacks(NEXT);
            MAIN.removeCallbacks(DISMISS);
            busy = false;
            if (view != null) {
                // stop cancels without running the end callback, so no NEXT or DISMISS is posted
                // afterwards.
                view.stop();
                view.setVisibility(View.GONE);
            }
        });
    }

    private static void next() {
        // Busy is cleared first so that each early return leaves the marquee idle.
        busy = false;
        if (view == null || hidden || MESSAGES.isEmpty()) {
            return;
        }
        busy = true;
        // This keeps a dismiss planned after an earlier message from hiding the bar while this one
        // crosses.
        MAIN.removeCallbacks(DISMISS);
        view.setVisibility(View.VISIBLE);
        view.scroll(MESSAGES.poll(), speed, repeatCount, () -> {
            // Example: with displayInterval 1.5 the next message starts 1500 ms after this one
            // ends. With dismissTimeInterval 3 an empty queue hides the bar 3000 ms later. Busy
            // stays true through the gap between messages.
            if (MESSAGES.isEmpty()) {
                busy = false;
                MAIN.postDelayed(DISMISS, (long) (dismissTimeInterval * 1000));
            } else {
                MAIN.postDelayed(NEXT, (long) (displayInterval * 1000));
            }
        });
    }
}
