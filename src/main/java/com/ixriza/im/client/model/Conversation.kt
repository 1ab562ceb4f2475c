package com.ixriza.im.client.model

import com.google.gson.JsonObject
import com.ixriza.im.client.remote.jsonOf

/** A chat: its kind, its target (the other user, the group or the channel) and its line. */
data class Conversation(val type: ConversationType, val target: String, val line: Int) {
    val isGroup: Boolean
        get() = type == ConversationType.Group

    fun toJson(): JsonObject = jsonOf("type" to type.value, "target" to target, "line" to line)

    enum class ConversationType(val value: Int) {
        Single(0), Group(1), Channel(2);

        companion object {
            @JvmStatic
            fun type(value: Int): ConversationType =
                values().firstOrNull { it.value == value } ?: throw IllegalArgumentException("conversation type $value")
        }
    }

    companion object {
        @JvmStatic
        fun fromJson(json: JsonObject) =
            Conversation(ConversationType.type(json["type"].asInt), json["target"].asString, json["line"]?.asInt ?: 0)
    }
}

/** The signed-in user's side of a conversation. */
class ConversationInfo(val conversation: Conversation) {
    var lastMessage: com.ixriza.im.client.message.Message? = null
    var timestamp = 0L
    val unreadCount = UnreadCount()
    var isTop = false
    var isSilent = false
    var draft: String? = null
}

class UnreadCount {
    var unread = 0
}
