package com.ixriza.im.entry

import android.app.Application
import com.ixriza.im.chat.connect.ConnectProxy

/** The chat SDK's entry for the game. */
object OneMTIMSDK {
    private val connectProxy by lazy { ConnectProxy() }

    /** Signs the current player in to the chat with the values the core SDK holds. */
    @JvmStatic
    fun initIM(application: Application, callback: IIMInitCallback?, imCallback: IMCallback?) {
        connectProxy.initIM(application, callback, imCallback)
    }

    interface IIMInitCallback {
        fun onComplete()
        fun onFailure(code: String, message: String)
    }

    /** The chat's events for the game. */
    interface IMCallback {
        fun onPrepared()
    }

    interface IIMCallback {
        fun onSuccess()
        fun onFailure(code: String, message: String)
    }
}
