/*
 * Adds a debounced click listener to any view.
 */
package com.ixriza.im.util

import android.os.SystemClock
import android.view.View

/** A click listener that drops clicks coming within interval ms of the last one it ran. */
fun View.setDebouncedOnClickListener(interval: Long = 800L, action: () -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // The first click always runs; with the default 800 ms, a click 500 ms after the last one
        // that ran is dropped.
        if (last == 0L || now - last >= interval) {
            last = now
            action()
        }
    }
}
