/*
 * Copies every file in the chat's log folder into an im_logs folder under the app's external files
 * directory and returns that folder.
 */
package com.ixriza.im.util

import android.content.Context
import com.ixriza.im.entry.IMLogUtil
import java.io.File

object FileUtils {
    /**
     * Copies the chat's log files to the app's folder on external storage (im_logs) and returns
     * it. The chat keeps its data in memory, so there is no database to copy.
     */
    @JvmStatic
    fun exportLogsAndDbToSdcard(context: Context): File? {
        // Gives null when the external files directory is unavailable, and then nothing is copied.
        val target = File(context.getExternalFilesDir(null) ?: return null, "im_logs")
        // copyTo creates the target folder when needed and replaces files of the same name. A null
        // listing copies nothing but still returns the target folder.
        IMLogUtil.logDir(context).listFiles()?.forEach { it.copyTo(File(target, it.name), overwrite = true) }
        return target
    }
}
