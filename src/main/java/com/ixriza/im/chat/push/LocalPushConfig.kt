/*
 * A single shared holder of three push settings that all start at 0; getInstance always returns
 * the same object.
 */
package com.ixriza.im.chat.push

/** How local pushes of new messages look and which page they open, from the config. */
class LocalPushConfig private constructor() {
    var pushType = 0
    var pushContentType = 0
    var pushPage = 0

    companion object {
        private val INSTANCE = LocalPushConfig()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
