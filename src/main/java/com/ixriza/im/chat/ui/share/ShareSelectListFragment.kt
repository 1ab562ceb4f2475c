/*
 * Builds a plain list view of share targets. The conversations come from the conversations
 * argument, or else from memory. Labels are looked up through chat.async and added when they are
 * ready. A tap sends the pick through the CallBack taken from the arguments, then removes this
 * fragment by its tag.
 */
package com.ixriza.im.chat.ui.share

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.ixriza.im.chat.Config
import com.ixriza.im.chat.IMIntentUtil
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.remote.ChatManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * The share-target list: the conversations the game named ([JSONArray] of {targetId,
 * conversationType}), or else the user's. The one picked goes to the game's callback as {targetId,
 * type}, types numbered as the game numbers them, and the list closes.
 */
class ShareSelectListFragment : Fragment() {
    private val chat = ChatManager.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val callback = arguments?.getParcelable<CallBack>("callback")?.callBack
        val targets = targets(arguments?.getString("conversations"))
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
        // Rows appear only after all labels resolve. The targets list is fixed before that, so
        // each position maps to the same conversation.
        chat.async({ targets.map(::label) }, { adapter.addAll(it) }, {})
        return ListView(requireContext()).apply {
            setBackgroundColor(Color.WHITE)
            this.adapter = adapter
            setOnItemClickListener { _, _, position, _ ->
                val target = targets[position]
                // The game numbers types one above ConversationType values: value 0 is sent as 1,
                // which matches the - 1 applied when the argument is read.
                callback?.gameUid(JSONObject().put("targetId", target.target).put("type", target.type.value + 1).toString())
                // A missing tag is passed as an empty string.
                IMIntentUtil.backFragment(activity, this@ShareSelectListFragment.tag ?: "")
            }
        }
    }

    private fun targets(conversations: String?): List<Conversation> {
        // A null or empty argument falls back to the in-memory conversation list.
        if (conversations.isNullOrEmpty()) return chat.getConversationListFromMem().map { it.conversation }
        val array = JSONArray(conversations)
        return (0 until array.length()).map { array.getJSONObject(it) }.map {
            // Example: conversationType 1 becomes type(0). Every target gets the line from Config.
            Conversation(Conversation.ConversationType.type(it.getInt("conversationType") - 1), it.getString("targetId"), Config.getLine())
        }
    }

    /** The other user's or the group's name, else the target itself. */
    private fun label(conversation: Conversation): String = runCatching {
        // Any exception in a lookup, or a null name, falls back to the target id.
        when (conversation.type) {
            Conversation.ConversationType.Single -> chat.getUserInfo(conversation.target, null, false)?.displayName
            Conversation.ConversationType.Group -> chat.getGroupInfo(conversation.target, false).name
            else -> null
        }
    }.getOrNull() ?: conversation.target
}
