/*
 * Keeps the gap between the server's clock and the device's, along with interval values from the
 * config, as process-wide state.
 */
package com.ixriza.im.chat.cache

/** The server's clock and the intervals (seconds) the config gives. */
object ServerTimeManager {
    @Volatile
    private var offset = 0L

    @JvmStatic
    var saveReportIntervalTime = 0L

    @JvmStatic
    var userInfoReserveInterval = 0L

    @JvmStatic
    var conversationReserveInterval = 0L

    @JvmStatic
    var latestMsgTime = 0L

    @JvmStatic
    fun setServerTime(time: Long) {
        // Only the gap is stored. A server time of 10_000 read at local 9_000 stores 1_000, so at
        // local 9_500 getServerTime gives 10_500.
        offset = time - System.currentTimeMillis()
    }

    @JvmStatic
    fun getServerTime() = System.currentTimeMillis() + offset
}
