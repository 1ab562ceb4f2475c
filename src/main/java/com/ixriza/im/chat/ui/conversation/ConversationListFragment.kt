/*
 * Shows the conversation list in a dialog. One RecyclerView concatenates the game assistant rows
 * above the user's conversations. The fragment registers with the repository in initViews, before
 * the first refresh and load, and unregisters when the view is destroyed. The repository's init
 * and list-update callbacks each call refresh. refresh reads the in-memory list, resolves each
 * conversation's display name inside chat.async, and hands the conversation and name pairs to the
 * adapter.
 */
package com.ixriza.im.chat.ui.conversation

import android.view.View
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.IMIntentUtil
import com.ixriza.im.chat.cache.SwitchManager
import com.ixriza.im.chat.gameassistant.GameAssistantInfo
import com.ixriza.im.chat.repository.ConversationListRepoFactory
import com.ixriza.im.chat.ui.ConversationUpdateCallback
import com.ixriza.im.chat.ui.IMBaseDialogFragment
import com.ixriza.im.chat.ui.RowAdapter
import com.ixriza.im.chat.ui.RowHolder
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.client.message.SoundMessageContent
import com.ixriza.im.client.message.TextMessageContent
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.ConversationInfo
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.entry.OneMTIMSDK
import com.ixriza.im.game.CallGameProxy
import com.ixriza.im.util.NameUtils

/**
 * The chat window's first screen: the game assistant's conversations, the user's conversations,
 * newest first, and the ways to the friends, the blacklist and the language channels.
 */
class ConversationListFragment : IMBaseDialogFragment(), ConversationUpdateCallback {
    private val repository = ConversationListRepoFactory.get()
    private val chat = ChatManager.getInstance()
    private val adapter = ConversationAdapter()
    private val assistants = GameAssistantAdapter()

    override fun dialogContentLayout() = R.layout.im_fragment_conversation_list

    override fun initViews(view: View) {
        super.initViews(view)
        hideBack()
        setTitle(getString(R.string.sdk_im_chat_title))
        view.findViewById<View>(R.id.tv_friends).setOnClickListener { IMIntentUtil.startFriendsManager(activity) }
        view.findViewById<View>(R.id.tv_blacklist).apply {
            // The blacklist entry appears only while the black switch is on.
            visibility = if (SwitchManager.getInstance().blackSwitch()) View.VISIBLE else View.GONE
            setOnClickListener { IMIntentUtil.startBlackList(activity) }
        }
        view.findViewById<View>(R.id.tv_channel).setOnClickListener { IMIntentUtil.startChannelList(activity) }
        view.findViewById<RecyclerView>(R.id.rv_conversations).apply {
            layoutManager = LinearLayoutManager(context)
            // ConcatAdapter lists every assistant row first, then the conversations.
            adapter = ConcatAdapter(assistants, this@ConversationListFragment.adapter)
        }
        // Registered before load, so the callbacks that the load fires reach refresh.
        repository.registerConversationUpdateCallback(this)
        refresh()
        repository.load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this the repository no longer calls refresh on a fragment without views.
        repository.unRegisterConversationUpdateCallback(this)
    }

    /** Shows the conversations the client keeps, named once their names are fetched. */
    private fun refresh() {
        // Without a game assistant config, no assistant rows show, even if assistant conversations
        // exist.
        assistants.setItems(if (OneMTIMSDK.getGameAssistantConfig() == null) emptyList() else OneMTIMSDK.getGameAssistantConversations().toList())
        // Read on the calling thread; only the name lookups go into chat.async.
        val list = repository.conversationListFromMem
        // The failure block is empty, so on an error the list keeps the rows it already had.
        chat.async({ list.map { it to name(it.conversation) } }, { adapter.setItems(it) }, {})
    }

    /**
     * Single chats show the user's display name. Groups show their name, or the target when the
     * name is null. Other kinds show the target. Any exception also falls back to the target, so
     * one failed lookup does not fail the whole list.
     */
    private fun name(conversation: Conversation): String = try {
        when (conversation.type) {
            Conversation.ConversationType.Single -> NameUtils.getDisplayName(chat.getUserInfo(conversation.target, null, false))
            Conversation.ConversationType.Group -> chat.getGroupInfo(conversation.target, false).name ?: conversation.target
            else -> conversation.target
        }
    } catch (e: Exception) {
        conversation.target
    }

    override fun onConversationListInit() = refresh()

    /**
     * Only list-level callbacks refresh the list; an update to one conversation does nothing here.
     */
    override fun onConversationUpdate(conversation: Conversation) {}

    override fun onConversationListUpdate() = refresh()

    private inner class ConversationAdapter : RowAdapter<Pair<ConversationInfo, String>>() {
        override fun RowHolder.bind(item: Pair<ConversationInfo, String>, position: Int) {
            val (info, title) = item
            avatar.visibility = View.VISIBLE
            // The portrait is looked up as a cached user under the target. When none is cached,
            // null is passed as the portrait, together with the default wrapper and avatar.
            avatar.setAvatarAndFrame(null, chat.getCachedUser(info.conversation.target)?.portrait,
                ResourceConstants.defaultAvatarWrapper, ResourceConstants.defaultSingleAvatar)
            name.text = title
            sub.visibility = View.VISIBLE
            // A sound message shows its duration followed by two single quotes, for example 12''.
            // Contents other than text and sound leave the line empty.
            sub.text = when (val content = info.lastMessage?.content) {
                is TextMessageContent -> content.content
                is SoundMessageContent -> "${content.duration}''"
                else -> ""
            }
            // The unread count reuses action2 as a disabled button with an empty click, and only
            // above zero. For example, 3 unread shows a disabled button reading 3.
            if (info.unreadCount.unread > 0) button(action2, info.unreadCount.unread.toString(), false) {}
            // activity is null once the fragment is detached, and the tap then does nothing.
            itemView.setOnClickListener { activity?.let { IMIntentUtil.startConversation(it, info.conversation, null) } }
        }
    }

    /** The game assistant's conversations, shown first as the game configured them; a tap goes to the game. */
    private inner class GameAssistantAdapter : RowAdapter<GameAssistantInfo>() {
        override fun RowHolder.bind(item: GameAssistantInfo, position: Int) {
            // The config is read again on every bind. For example, label Helper with item title
            // Reward shows Helper: Reward.
            val config = OneMTIMSDK.getGameAssistantConfig()
            avatar.visibility = View.VISIBLE
            avatar.setAvatarAndFrame(null, config?.icon, ResourceConstants.defaultAvatarWrapper, ResourceConstants.defaultSingleAvatar)
            name.text = "${config?.label}: ${item.title}"
            sub.visibility = View.VISIBLE
            sub.text = item.content
            itemView.setOnClickListener { CallGameProxy.getInstance().onGameAssistantClick(item) }
        }
    }
}
