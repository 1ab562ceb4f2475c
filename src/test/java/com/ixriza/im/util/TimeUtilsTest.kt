/*
 * Checks the two message-time formatters against English SimpleDateFormat output for three
 * moments: now, one hour before today's midnight, and five days back. It also checks that the full
 * formatter gives an empty result for zero.
 */
package com.ixriza.im.util

import com.ixriza.testing.SdkTestEnv
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TimeUtilsTest {
    private fun format(pattern: String, time: Long) = SimpleDateFormat(pattern, Locale.ENGLISH).format(Date(time))

    @Test
    fun todayShowsTheTimeYesterdayTheWordAndOlderTheDate() {
        SdkTestEnv.startApp()
        val now = System.currentTimeMillis()
        // Start of today minus one hour always falls on the previous calendar day, at 23:00,
        // whatever the current hour.
        val yesterday = DateTime().withTimeAtStartOfDay().minusHours(1).millis
        // Five days of 86,400,000 ms each lies well past yesterday, so the dated form is expected.
        val older = now - 5 * 86_400_000L
        assertEquals(format("HH:mm", now), TimeUtils.getMsgFormatTimeConversationList(now))
        assertEquals("Yesterday", TimeUtils.getMsgFormatTimeConversationList(yesterday))
        assertEquals(format("yyyy/MM/dd", older), TimeUtils.getMsgFormatTimeConversationList(older))
        assertEquals("Yesterday " + format("HH:mm", yesterday), TimeUtils.getMsgFormatTime(yesterday))
        assertEquals(format("yyyy/MM/dd HH:mm", older), TimeUtils.getMsgFormatTime(older))
        assertEquals("", TimeUtils.getMsgFormatTime(0))
    }
}
