package com.ixriza.im.chat

import android.app.Application
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.IChatInitCallback
import com.ixriza.im.client.remote.OnConnectionStatusChangeListener

/** The chat kit: set up once per process; the game is told the chat is ready once it connects. */
class UIKit {
    fun init(application: Application, callback: IChatInitCallback) {
        app = application
        ChatManager.getInstance().addConnectionStatusChangeListener(object : OnConnectionStatusChangeListener {
            override fun onConnectionStatusChange(status: Int) {
                if (status == ChatManager.CONNECTED) IMParameter.getInstance().notifyPrepared()
            }
        })
        callback.onComplete()
    }

    companion object {
        @JvmField
        var isInit = false
        private lateinit var app: Application

        @JvmStatic
        fun getApplication() = app
    }
}
