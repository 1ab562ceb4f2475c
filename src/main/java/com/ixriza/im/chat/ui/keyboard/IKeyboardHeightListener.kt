/*
 * Callbacks from InputViewHelperProxy: one onPrepared on setup, then onHeightChanged on each
 * change in height.
 */
package com.ixriza.im.chat.ui.keyboard

interface IKeyboardHeightListener {
    /** Watching has started; the keyboard may be asked for now. */
    fun onPrepared()

    /** The keyboard now covers height px of the screen. */
    fun onHeightChanged(height: Int, byGlobalLayoutListener: Boolean)
}
