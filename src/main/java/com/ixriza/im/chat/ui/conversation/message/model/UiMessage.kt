/*
 * Wraps one Message with two mutable flags. Both start false, and ConversationViewModel sets them
 * while the audio loads and plays.
 */
package com.ixriza.im.chat.ui.conversation.message.model

import com.ixriza.im.client.message.Message

/** A message as its bubble shows it: also whether its audio is being fetched or played. */
class UiMessage(val message: Message) {
    var isDownloading = false
    var isPlaying = false
}
