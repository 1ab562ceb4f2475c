/*
 * Holds fixed chat settings and sets ChatManager's server URL. Each environment setter reads one
 * URL field of the SDK config's "im" host entry and falls back to its own default address.
 */
package com.ixriza.im.chat

import com.ixriza.im.client.model.Conversation.ConversationType
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.sdk.core.config.SDKConfig
import com.ixriza.sdk.core.config.SDKConfigManager

/**
 * The chat's settings: the conversation types and line it shows, and the IM server of each HTTP
 * environment, taken from the "im" entry of the SDK config's urlHosts.
 */
object Config {
    val types = listOf(ConversationType.Single, ConversationType.Group, ConversationType.Channel)

    /** The IM server address the game set for now; it wins over the config's while set. */
    @Volatile
    var tempAddress: String? = null

    @JvmStatic
    fun getLines() = listOf(getLine())

    @JvmStatic
    fun getLine() = 0

    @JvmStatic
    fun setReviewHttpEnvironment() = use({ it.url }, "https://im-review.example/")

    @JvmStatic
    fun setDebugHttpEnvironment() = use({ it.debugUrl }, "https://im-debug.example/")

    @JvmStatic
    fun setBetaHttpEnvironment() = use({ it.betaUrl }, "https://im-beta.example/")

    @JvmStatic
    fun setDevHttpEnvironment() = use({ it.debugUrl }, "https://im-dev.example/")

    @JvmStatic
    fun setReleaseHttpEnvironment() = use({ it.url }, "https://im.example/")

    /**
     * tempAddress comes first, then a non-empty configured URL, then the default, with a slash
     * appended when missing. An "im" entry with url "host" and no tempAddress makes the release
     * setter store "host/". Null urlHosts, null entries or no "im" entry fall back to the default;
     * setters that read the same field differ only in that default.
     */
    private fun use(pick: (SDKConfig.UrlHostConfig) -> String?, default: String) {
        val host = SDKConfigManager.getSDKConfig().urlHosts?.firstOrNull { it?.name == "im" }?.let(pick)
        val url = tempAddress ?: if (host.isNullOrEmpty()) default else host
        ChatManager.getInstance().serverUrl = if (url.endsWith("/")) url else "$url/"
    }
}
