/*
 * Keeps the downloaded theme folder under filesDir/im_res in step with the config. downResourceZip
 * downloads and unpacks on the Dispatcher, and a version marker file skips repeats. The companion
 * gives the folder, a theme's bubble file name and its packaged drawable id.
 */
package com.ixriza.im.chat.ui.utils

import android.content.Context
import com.ixriza.im.chat.Dispatcher
import com.ixriza.im.chat.net.api.result.ConfigResult
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.IMLogUtil
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/** The chat's themed resources (bubbles, frames), downloaded as the config names them. */
class ResourceManager {
    /**
     * Downloads the resource zip the config names and unpacks it into the resource folder, once per
     * resource version (the config's resourceTime). Runs on the chat's background thread after the
     * task that applies the config.
     */
    fun downResourceZip(context: Context, result: ConfigResult) {
        val url = result.resourceUrl
        // Without a URL, nothing is scheduled and the folder stays as it is.
        if (url.isNullOrEmpty()) return
        val version = result.resourceTime.toString()
        Dispatcher.getInstance().executed {
            val marker = File(context.filesDir, "im_res.version")
            // Example: with resourceTime 5, a marker reading "5" skips the work; any other text,
            // or no marker, downloads again.
            if (marker.isFile && marker.readText() == version) return@executed
            val zip = File(context.cacheDir, "im_res.zip")
            try {
                ChatManager.getInstance().download(url, zip)
                val dir = resourceDir(context)
                // The old folder is cleared first, so files missing from the new zip don't remain.
                dir.deleteRecursively()
                ZipInputStream(zip.inputStream()).use { input ->
                    generateSequence { input.nextEntry }.forEach { entry ->
                        val file = File(dir, entry.name)
                        if (entry.isDirectory) {
                            file.mkdirs()
                        } else {
                            // Parent folders are made first, since a file entry can come before
                            // its folder's entry.
                            file.parentFile?.mkdirs()
                            file.outputStream().use { input.copyTo(it) }
                        }
                    }
                }
                // The marker is written only after the whole zip is unpacked, so a failed attempt
                // is retried on the next call.
                marker.writeText(version)
            } catch (e: IOException) {
                // Only an IOException is caught and logged here; the marker stays unchanged.
                IMLogUtil.e("ResourceManager", "resources $version from $url: $e")
            } finally {
                // The temporary zip is removed on success and failure alike.
                zip.delete()
            }
        }
    }

    companion object {
        @JvmStatic
        fun resourceDir(context: Context) = File(context.filesDir, "im_res")

        /** The file of a chat theme's bubble. */
        @JvmStatic
        fun getChat(chatThemeId: String?): String = "chat_$chatThemeId.9.png"

        /** The packaged bubble of a chat theme, or 0 when the app has none. */
        @JvmStatic
        fun getChatIdentifier(chatThemeId: String?): Int = ResourceUtil.getIdentifier("sdk_im_chat_$chatThemeId", "drawable")
    }
}
