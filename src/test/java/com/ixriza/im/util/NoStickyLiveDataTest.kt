/*
 * Checks that NoStickyLiveData does not replay a value set before an observer subscribed, and that
 * it delivers values set afterwards.
 */
package com.ixriza.im.util

import android.os.Looper
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoStickyLiveDataTest {
    @Test
    fun observerGetsOnlyValuesSetAfterItSubscribed() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val data = NoStickyLiveData<String>()
        data.value = "before"
        val seen = mutableListOf<String>()
        data.observe(activity.get()) { seen += it }
        activity.start().resume()
        // Draining the main looper runs any pending dispatch, so an empty list means the earlier
        // value was withheld and not merely delayed.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), seen)
        data.value = "after"
        assertEquals(listOf("after"), seen)
    }
}
