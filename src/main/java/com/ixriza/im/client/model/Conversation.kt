/*
 * Identifies conversations and holds the user's state for each one. Conversation is a data class,
 * so equal type, target and line make equal keys, which ChatManager's maps rely on. It converts to
 * and from the server's JSON. ConversationInfo is parcelled as its Gson JSON through writeJson and
 * jsonCreator.
 */
package com.ixriza.im.client.model

import android.os.Parcel
import android.os.Parcelable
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
            /**
             * Throws IllegalArgumentException on an unknown code such as 3.
             */
            @JvmStatic
            fun type(value: Int): ConversationType =
                values().firstOrNull { it.value == value } ?: throw IllegalArgumentException("conversation type $value")
        }
    }

    companion object {
        /**
         * A missing line defaults to 0, while a missing type or target throws.
         */
        @JvmStatic
        fun fromJson(json: JsonObject) =
            Conversation(ConversationType.type(json["type"].asInt), json["target"].asString, json["line"]?.asInt ?: 0)
    }
}

/** The signed-in user's side of a conversation; its parcel leaves the last message out. */
class ConversationInfo(val conversation: Conversation) : Parcelable {
    @Transient
    var lastMessage: com.ixriza.im.client.message.Message? = null
    var timestamp = 0L
    val unreadCount = UnreadCount()
    var isTop = false
    var isSilent = false
    var draft: String? = null

    override fun writeToParcel(dest: Parcel, flags: Int) = writeJson(this, dest)
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = jsonCreator(ConversationInfo::class.java)
    }
}

class UnreadCount {
    var unread = 0
}
