package com.ixriza.im.client.message

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixriza.im.client.message.core.MessageDirection
import com.ixriza.im.client.message.core.MessageStatus
import com.ixriza.im.client.model.Conversation

class Message {
    /** Local id, given when the client first sees the message. */
    var messageId = 0L
    /** The server's id. */
    var messageUid = 0L
    lateinit var conversation: Conversation
    var sender = ""
    lateinit var content: MessageContent
    var direction = MessageDirection.Send
    var status = MessageStatus.Sent
    var serverTime = 0L
}

/** What a message carries; its JSON form holds the type and the fields of its kind. */
abstract class MessageContent(val type: Int) {
    var extra: String? = null

    fun encode(): JsonObject = GSON.toJsonTree(this).asJsonObject

    companion object {
        const val TEXT = 1
        const val SOUND = 2
        const val STICKER = 3
        const val CUSTOM = 4
        const val SHARE = 5
        const val RICH_SHARE = 6
        const val RICH_SHARE_TEAM_RESULT = 7
        private val GSON = Gson()

        @JvmStatic
        fun decode(json: JsonObject): MessageContent = GSON.fromJson(json, when (json["type"]?.asInt) {
            TEXT -> TextMessageContent::class.java
            SOUND -> SoundMessageContent::class.java
            STICKER -> StickerMessageContent::class.java
            SHARE -> ShareMessageContent::class.java
            RICH_SHARE -> RichShareMessageContent::class.java
            RICH_SHARE_TEAM_RESULT -> RichShareTeamResultMessageContent::class.java
            else -> CustomMessageContent::class.java
        })
    }
}

class TextMessageContent(val content: String) : MessageContent(TEXT)

class SoundMessageContent(@Transient var localPath: String?, val remoteUrl: String, val duration: Int) : MessageContent(SOUND)

class StickerMessageContent(@Transient var localPath: String?, val remoteUrl: String) : MessageContent(STICKER)

class CustomMessageContent(val content: String, val pushContent: String) : MessageContent(CUSTOM)

/** A share of the game's: [content] is the game's JSON, which the game turns into what the bubble shows. */
class ShareMessageContent(val content: String) : MessageContent(SHARE)

/** A share shown as a card. */
open class RichShareMessageContent(val content: String, type: Int = RICH_SHARE) : MessageContent(type)

/** A team's result shown as a card. */
class RichShareTeamResultMessageContent(content: String) : RichShareMessageContent(content, RICH_SHARE_TEAM_RESULT)
