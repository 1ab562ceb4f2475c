/*
 * init registers a ChatManager connection listener that calls IMParameter.notifyPrepared on every
 * CONNECTED status. It then reports completion at once, before any connection exists. The
 * companion keeps one ViewModelStore for the whole process.
 */
package com.ixriza.im.chat

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.IChatInitCallback
import com.ixriza.im.client.remote.OnConnectionStatusChangeListener
import com.ixriza.im.util.CommonUtil

/** The chat kit: set up once per process; the game is told the chat is ready once it connects. */
class UIKit {
    fun init(application: Application, callback: IChatInitCallback) {
        // Each call adds one more listener, so after two calls a single CONNECTED status notifies
        // twice.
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
        private val store = ViewModelStore()
        /**
         * Built on first use. NewInstanceFactory needs a public no-argument constructor, and
         * because the private store is not cleared in this class, each class gets one instance for
         * the process.
         */
        private val provider by lazy { ViewModelProvider(store, ViewModelProvider.NewInstanceFactory()) }

        /** The game's application, as the chat was last initialised in it. */
        @JvmStatic
        fun getApplication(): Application = CommonUtil.getApplication()

        /** The one instance of the view model that lives as long as the application. */
        @JvmStatic
        fun <T : ViewModel> getAppScopeViewModel(type: Class<T>): T = provider.get(type)
    }
}
