/*
 * One static entry point, callable from Java, for the chat screens' configuration callback.
 */
package com.ixriza.im.chat.ui.utils

/** Follows the screen's configuration (folding, rotation) for the chat screens. */
object FoldUtils {
    @JvmStatic
    fun registerConfigurationCallback() {
    }
}
