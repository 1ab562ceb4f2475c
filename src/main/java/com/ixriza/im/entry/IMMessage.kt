package com.ixriza.im.entry

/**
 * A message as the game sees it. [contentType] is 1 text, 2 audio, 3 sticker or 4 custom; [content]
 * holds the text or the custom content, [remoteUrl] and [localPath] the audio or sticker file.
 */
class IMMessage(
    val messageId: Long,
    val messageUid: Long,
    val conversationType: Int,
    val target: String,
    val sender: String,
    val contentType: Int,
    val content: String?,
    val pushContent: String?,
    val extra: String?,
    val remoteUrl: String?,
    val localPath: String?,
    val duration: Int,
    val timestamp: Long,
    /** 0 sent by the user, 1 received. */
    val direction: Int
)
