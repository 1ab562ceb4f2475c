/*
 * Gives the chat the application and game activity held by the core SDK, and runs tasks on the
 * main thread through one shared Handler.
 */
package com.ixriza.im.util

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ixriza.sdk.core.IxriZaCore

object CommonUtil {
    private val main = Handler(Looper.getMainLooper())
    private var application: Application? = null

    @JvmStatic
    fun init() {
        // Until init runs, or when it found no application, getApplication asks the core SDK on
        // every call.
        application = IxriZaCore.getApplication()
    }

    @JvmStatic
    fun getApplication(): Application = application ?: IxriZaCore.getApplication()

    /** The game's activity, which the chat screens are shown in. */
    @JvmStatic
    fun getMainActivity(): Activity? = IxriZaCore.getGameActivity()

    /** Runs the task on the main thread; the tag names the poster. */
    @JvmStatic
    fun postInMain(tag: Any, task: Runnable) = postInMainDelayed(tag, task, 0L)

    @JvmStatic
    fun postInMainDelayed(tag: Any, task: Runnable, delayMillis: Long) {
        // The tag is passed as the handler's token, so the posted tasks can be found by it; a
        // delay of 0 runs the task after the main-thread tasks already queued.
        main.postAtTime(task, tag, SystemClock.uptimeMillis() + delayMillis)
    }
}
