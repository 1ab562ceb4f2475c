/*
 * IMParameter holds one of these and calls it from notifyPrepared.
 */
package com.ixriza.im

/** Told when the chat is ready for the current account and language. */
interface OnPreparedCallback {
    fun onPrepared()
}
