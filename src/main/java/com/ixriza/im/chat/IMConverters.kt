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

fun Message.toIMMessage(): IMMessage {
    val c = content
    val text = (c as? TextMessageContent)?.content ?: (c as? CustomMessageContent)?.content
    val sound = c as? SoundMessageContent
    val sticker = c as? StickerMessageContent
    return IMMessage(messageId, messageUid, conversation.type.value, conversation.target, sender, c.type, text,
        (c as? CustomMessageContent)?.pushContent, c.extra, sound?.remoteUrl ?: sticker?.remoteUrl,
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
