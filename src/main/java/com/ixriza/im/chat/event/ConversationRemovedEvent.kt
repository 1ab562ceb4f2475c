package com.ixriza.im.chat.event

import com.ixriza.im.client.model.ConversationInfo

/** Posted on EventBus when the user leaves a group and its conversation is removed. */
class ConversationRemovedEvent(val conversation: ConversationInfo)
