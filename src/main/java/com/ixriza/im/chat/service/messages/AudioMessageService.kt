/*
 * Plays audio messages one at a time through a single MediaPlayer. A play request first stops any
 * current playback, then finds the file in the background. It takes the local recording if it
 * exists, and otherwise a cached download named by the message's server id, fetched only once.
 * When the file is ready, playback starts only if no newer request has replaced the listener.
 * Finishing, stopping or any failure releases the player and clears the listener, so each listener
 * hears onStop or onError just once.
 */
package com.ixriza.im.chat.service.messages

import android.content.Context
import android.media.MediaPlayer
import com.alibaba.android.arouter.facade.template.IProvider
import com.ixriza.im.client.message.core.MessageStatus
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.ImException
import com.ixriza.im.entry.IMAudioMessageListener
import com.ixriza.im.entry.IMLogUtil
import com.ixriza.im.entry.IMMessage
import com.ixriza.im.util.CommonUtil
import java.io.File

/**
 * Plays one audio message at a time: the local recording, or the downloaded one (kept in the
 * cache folder im_audio). The listener is called on the main thread.
 */
class AudioMessageService : IProvider {
    private var player: MediaPlayer? = null
    private var listener: IMAudioMessageListener? = null

    override fun init(context: Context?) {}

    fun playAudioMessage(message: IMMessage, listener: IMAudioMessageListener) {
        stopAudioMessage()
        this.listener = listener
        val chat = ChatManager.getInstance()
        chat.async({
            message.localPath?.let { File(it) }?.takeIf { it.exists() }
                ?: File(File(CommonUtil.getApplication().cacheDir, "im_audio"), "${message.messageUid}").also {
                    // A file already in the cache is reused without a download, and a missing
                    // remote URL is passed as an empty string.
                    if (!it.exists()) chat.download(message.remoteUrl ?: "", it)
                }
        }, { file ->
            if (this.listener !== listener) return@async
            try {
                player = MediaPlayer().apply {
                    setDataSource(file.path)
                    setOnCompletionListener { stopAudioMessage() }
                    prepare()
                    start()
                }
                // Only the client's copy of the message, looked up by local id, is marked as
                // played.
                chat.getMessage(message.messageId)?.status = MessageStatus.Played
                listener.onStart()
            } catch (e: Exception) {
                IMLogUtil.e("AudioMessageService", "play: $e")
                player?.release()
                player = null
                this.listener = null
                listener.onError(ImException.UNKNOWN)
            }
        }, { code ->
            if (this.listener === listener) {
                this.listener = null
                listener.onError(code)
            }
        })
    }

    fun stopAudioMessage() {
        player?.run {
            stop()
            release()
        }
        player = null
        // The listener is cleared before onStop runs, so a play started from inside onStop keeps
        // its own listener.
        listener?.also { listener = null }?.onStop()
    }
}
