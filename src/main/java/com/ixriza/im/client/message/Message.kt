/*
 * Models a chat message and its content. Message holds the ids, conversation, sender and status
 * the client assigns, and reads game styling from JSON in the content's extra. Each MessageContent
 * subclass carries its kind's fields. encode serializes a content with Gson, including its type,
 * and decode picks the subclass from the type field, falling back to CustomMessageContent for
 * unknown or missing types. Local paths are transient, so they stay out of the JSON.
 */
package com.ixriza.im.client.message

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.ixriza.im.client.message.core.MessageDirection
import com.ixriza.im.client.message.core.MessageStatus
import com.ixriza.im.chat.ui.conversation.message.model.RichMessage
import com.ixriza.im.client.model.Conversation

class Message {
    /** Local id, given when the client first sees the message. */
    var messageId = 0L
    /** The server's id. */
    var messageUid = 0L
    /**
     * Reading conversation or content before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var conversation: Conversation
    var sender = ""
    lateinit var content: MessageContent
    var direction = MessageDirection.Send
    var status = MessageStatus.Sent
    var serverTime = 0L

    /** The sender's game values, carried as JSON in the content's extra. */
    val messageExtra: GameExtra?
        get() = try {
            // A null extra makes Gson return null, and malformed JSON is caught here, so both
            // cases yield null.
            GSON.fromJson(content.extra, GameExtra::class.java)
        } catch (e: Exception) {
            null
        }

    /** The text as the server let it through. */
    val sensContent: String
        get() = (content as? TextMessageContent)?.content ?: ""

    /** The game's rendering of a share content (JSON), once the game has parsed it. */
    var parseShowContent = ""
    var isNeedParse = false
    var richMessage: RichMessage? = null

    private companion object {
        val GSON = Gson()
    }
}

/** The sender's game values that style the bubble: a VIP chat theme and the level. */
class GameExtra {
    var switchVipChatThemeId = 0
    var chatThemeId = ""
    var level = 0
}

/** What a message carries; its JSON form holds the type and the fields of its kind. */
abstract class MessageContent(val type: Int) {
    var extra: String? = null

    /**
     * Gson walks the runtime subclass, so the tree holds the subclass's fields together with type
     * and extra.
     */
    fun encode(): JsonObject = GSON.toJsonTree(this).asJsonObject

    companion object {
        const val TEXT = 1
        const val SOUND = 2
        const val STICKER = 3
        const val CUSTOM = 4
        const val SHARE = 5
        const val RICH_SHARE = 6
        const val TEAM_RESULT = 7
        private val GSON = Gson()

        /**
         * A missing type key gives null and falls to the else branch, so {type: 4} and {type: 99}
         * both decode as CustomMessageContent. Gson sets the fields directly from the JSON,
         * including type, and transient fields are left unset.
         */
        @JvmStatic
        fun decode(json: JsonObject): MessageContent = GSON.fromJson(json, when (json["type"]?.asInt) {
            TEXT -> TextMessageContent::class.java
            SOUND -> SoundMessageContent::class.java
            STICKER -> StickerMessageContent::class.java
            SHARE -> ShareMessageContent::class.java
            RICH_SHARE -> RichShareMessageContent::class.java
            TEAM_RESULT -> RichShareTeamResultMessageContent::class.java
            else -> CustomMessageContent::class.java
        })
    }
}

class TextMessageContent(val content: String) : MessageContent(TEXT)

/**
 * localPath is transient: it never reaches the JSON that encode builds.
 */
class SoundMessageContent(@Transient var localPath: String?, val remoteUrl: String, val duration: Int) : MessageContent(SOUND)

class StickerMessageContent(@Transient var localPath: String?, val remoteUrl: String) : MessageContent(STICKER)

class CustomMessageContent(val content: String, val pushContent: String) : MessageContent(CUSTOM)

/** A game item shared in the chat; [content] is the game's JSON, which the game turns into text. */
class ShareMessageContent(val content: String) : MessageContent(SHARE)

/** A share shown as a card; the game parses [content] into the card's fields. */
open class RichShareMessageContent(val content: String, type: Int = RICH_SHARE) : MessageContent(type)

/**
 * Shares the card's content field but encodes as type TEAM_RESULT, so decode can tell it apart
 * from a plain rich share.
 */
class RichShareTeamResultMessageContent(content: String) : RichShareMessageContent(content, TEAM_RESULT)
