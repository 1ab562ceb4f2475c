/*
 * Converts between the chat client's models and the entry types the game sees, and back again for
 * conversations.
 */
package com.ixriza.im.chat

import com.ixriza.im.client.message.CustomMessageContent
import com.ixriza.im.client.message.Message
import com.ixriza.im.client.message.SoundMessageContent
import com.ixriza.im.client.message.StickerMessageContent
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.ConversationInfo
import com.ixriza.im.client.model.GroupInfo
import com.ixriza.im.entry.IMConversation
import com.ixriza.im.entry.IMGroupInfo
import com.ixriza.im.entry.IMMessage

/**
 * Text comes from text or custom content, push text only from custom content, and URL and local
 * path from sound first, then sticker. Duration comes from sound alone, else 0. Direction is
 * passed as its enum ordinal, so reordering that enum changes the value the game gets.
 */
fun Message.toIMMessage(): IMMessage {
    val messageContent = content
    val text = (messageContent as? TextMessageContent)?.content ?: (messageContent as? CustomMessageContent)?.content
    val sound = messageContent as? SoundMessageContent
    val sticker = messageContent as? StickerMessageContent
    return IMMessage(messageId, messageUid, conversation.type.value, conversation.target, sender, messageContent.type, text,
        (messageContent as? CustomMessageContent)?.pushContent, messageContent.extra, sound?.remoteUrl ?: sticker?.remoteUrl,
        sound?.localPath ?: sticker?.localPath, sound?.duration ?: 0, serverTime, direction.ordinal)
}

fun GroupInfo.toIMGroupInfo() = IMGroupInfo(target, name ?: "", owner, portrait ?: "", memberCount, type)

fun ConversationInfo.toIMConversation() = IMConversation(conversation.type.value, conversation.target).also {
    it.unreadCount = unreadCount.unread
    it.timestamp = timestamp
    it.isTop = isTop
    it.isSilent = isSilent
    it.draft = draft
}

fun IMConversation.toConversation() = Conversation(Conversation.ConversationType.type(getType()), getTarget(), Config.getLine())
