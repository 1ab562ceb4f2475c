package com.ixriza.im.chat.ui.utils

import android.content.Context
import com.ixriza.im.chat.net.api.result.ConfigResult
import java.io.File

/** The chat's themed resources (bubbles, frames), downloaded as the config names them. */
class ResourceManager {
    fun downResourceZip(context: Context, result: ConfigResult) {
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
