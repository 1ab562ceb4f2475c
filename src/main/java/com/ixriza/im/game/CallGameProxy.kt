package com.ixriza.im.game

import com.ixriza.im.entry.OneMTIMSDK

/** The chat's way to the game: the callback the game gave at initIM. */
class CallGameProxy private constructor() {
    @Volatile
    var callback: OneMTIMSDK.IMCallback? = null

    companion object {
        private val INSTANCE = CallGameProxy()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
