/*
 * Sends chat log lines to logcat and appends every line, at every level, to im.log in the app's
 * files folder, each stamped with its time and level.
 */
package com.ixriza.im.entry

import android.content.Context
import android.util.Log
import com.ixriza.sdk.core.IxriZaCore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The chat's log: written to the log file that exportLogs copies, and to logcat. */
object IMLogUtil {
    private const val TAG = "OneMTIM"

    /**
     * Gates only logcat output for debug lines; errors always reach logcat, and every line reaches
     * the file.
     */
    @JvmField
    var DEBUG = false

    @JvmStatic
    fun xlogD(message: String) {
        if (DEBUG) Log.d(TAG, message)
        write("D", message)
    }

    @JvmStatic
    fun d(tag: String, message: String) {
        if (DEBUG) Log.d(tag, message)
        write("D", "$tag: $message")
    }

    @JvmStatic
    fun e(message: String) = e(TAG, message)

    @JvmStatic
    fun e(tag: String, message: String) {
        Log.e(tag, message)
        write("E", "$tag: $message")
    }

    @JvmStatic
    fun logDir(context: Context) = File(context.filesDir, "imlog")

    /**
     * Synchronized so that lines written from different threads don't interleave. Nothing is
     * written until the core SDK has an application, and a failed write is only reported to
     * logcat.
     */
    @Synchronized
    private fun write(level: String, message: String) {
        val context = IxriZaCore.getApplication() ?: return
        try {
            val dir = logDir(context).apply { mkdirs() }
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(Date())
            File(dir, "im.log").appendText("$time $level $message\n")
        } catch (e: Exception) {
            Log.e(TAG, "log file", e)
        }
    }
}
