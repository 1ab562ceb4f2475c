/*
 * Drives the marquee through UnityGame.call and checks, on Robolectric's paused main looper, what
 * the single MarqueeView in the activity's content view shows as the clock advances. tearDown
 * clears the queue and idles so nothing carries into the next test.
 */
package com.ixriza.sdk.unity.bridge

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixriza.sdk.unity.bridge.UnityGame.call
import com.ixriza.sdk.widgets.MarqueeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The marquee over the game, driven by the u3d_ calls. */
@RunWith(RobolectricTestRunner::class)
class UnityMarqueeTest {
    @Before
    fun setUp() = UnityGame.start()

    @After
    fun tearDown() {
        call("clearMarquee")
        idle(0.01)
    }

    /**
     * Truncates to whole milliseconds, so 0.01 becomes 10 ms, and runs every main-looper task that
     * falls due in that span.
     */
    private fun idle(seconds: Double) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    /**
     * Null when the content view holds no MarqueeView or more than one.
     */
    private fun bar() = UnityGame.activity.findViewById<ViewGroup>(android.R.id.content).let { content ->
        (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<MarqueeView>().singleOrNull()
    }

    /** What the bar shows, or null while it is gone. */
    private fun shown() = bar()?.takeIf { it.visibility == View.VISIBLE }?.let { (it.getChildAt(0) as TextView).text.toString() }

    @Test
    fun messagesCrossOneAfterAnotherAndTheBarGoesAfterTheLast() {
        call("addMarqueeMessages", "{\"messages\":[\"first\",\"second\"]}")
        // With the idles below, the asserts read the bar at 0.01, 2.01, 3.51, 7.51 and 9.51
        // seconds. So the switch to the second message must fall between 2.01 and 3.51, and the
        // removal between 7.51 and 9.51.
        call("setMarqueeConfig", "{\"speed\":100000,\"repeatCount\":2,\"originY\":0.25,\"displayInterval\":3,\"dismissTimeInterval\":5}")
        idle(0.01)
        assertEquals("first", shown())
        // originY is a fraction of the display height, truncated to pixels: a 1920-pixel-tall
        // display gives a top margin of 480.
        assertEquals((0.25 * UnityGame.activity.resources.displayMetrics.heightPixels).toInt(), (bar()!!.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        idle(2.0)
        assertEquals("first", shown())
        idle(1.5)
        assertEquals("second", shown())
        idle(4.0)
        assertEquals("second", shown())
        idle(2.0)
        assertNull(shown())
    }

    @Test
    fun hiddenBarShowsNothingUntilShownAndClearingDropsTheRest() {
        call("setMarqueeConfig", "{\"speed\":10,\"repeatCount\":1,\"originY\":0,\"displayInterval\":2,\"dismissTimeInterval\":2}")
        call("hiddenMarquee")
        call("addMarqueeMessages", "{\"messages\":[\"one\",\"two\"]}")
        idle(600.0)
        assertNull(shown())
        call("showMarquee")
        idle(0.01)
        assertEquals("one", shown())
        call("clearMarquee")
        idle(600.0)
        assertNull(shown())
        // Shows without another showMarquee call, so clearing does not leave the bar hidden.
        call("addMarqueeMessages", "{\"messages\":[\"three\"]}")
        idle(0.01)
        assertEquals("three", shown())
    }
}
