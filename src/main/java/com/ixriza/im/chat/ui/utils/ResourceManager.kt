package com.ixriza.im.chat.ui.utils

import android.content.Context
import com.ixriza.im.chat.net.api.result.ConfigResult

/** The chat's themed resources (bubbles, frames), downloaded as the config names them. */
class ResourceManager {
    fun downResourceZip(context: Context, result: ConfigResult) {
    }
}
