/*
 * Turns the script side's string conversation type into the chat's enum by its position, then
 * opens that conversation in the game's activity.
 */
package com.ixriza.im.game

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ixriza.im.chat.Config
import com.ixriza.im.chat.IMIntentUtil
import com.ixriza.im.client.model.Conversation
import com.ixriza.sdk.core.IxriZaCore

/** What the game's script side asks of the chat window. */
object IMLuaBridgeProxy {
    /**
     * Opens the conversation with the target in the game's activity. The type counts as the game
     * does: "1" a single chat, "2" a group, "3" a channel.
     */
    @JvmStatic
    fun chatTargetId(type: String, targetId: String, bundle: Bundle?) {
        // Nothing opens when the game activity is missing or is not a FragmentActivity.
        val activity = IxriZaCore.getGameActivity() as? FragmentActivity ?: return
        // A non-number counts as 0. Both 0 and a number past the enum's size find no type, so
        // nothing opens; "2" takes the enum's second value.
        val kind = Conversation.ConversationType.values().getOrNull((type.toIntOrNull() ?: 0) - 1) ?: return
        IMIntentUtil.startConversation(activity, Conversation(kind, targetId, Config.getLine()), bundle)
    }
}
