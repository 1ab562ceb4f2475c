/*
 * Gives the chat one process-wide coroutine scope on the IO dispatcher, whose uncaught failures
 * are logged with their full stack trace.
 */
package com.ixriza.im.util

import android.util.Log
import com.ixriza.im.entry.IMLogUtil
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Where the chat's background work runs; a failed task is logged and the others go on. */
object IMScope : CoroutineScope {
    /**
     * Nothing here cancels the job, so work launched in this scope is not bound to any screen's
     * lifetime.
     */
    override val coroutineContext = SupervisorJob() + Dispatchers.IO +
        CoroutineExceptionHandler { _, e -> IMLogUtil.e("IMScope", Log.getStackTraceString(e)) }
}
