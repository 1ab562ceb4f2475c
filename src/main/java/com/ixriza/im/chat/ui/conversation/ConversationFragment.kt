/*
 * Shows one conversation in a dialog. The Conversation is rebuilt from the bundle that arguments()
 * wrote and handed to ConversationViewModel, and the fragment renders whatever that view model
 * publishes. The message list is a MessageAdapter whose view types and holders come from
 * MessageViewHolderManager. The holders reach the same view model through this fragment. Sent text
 * goes to the view model. The profile button opens either the channel list or a profiler screen
 * whose data is gathered through chat.async first.
 */
package com.ixriza.im.chat.ui.conversation

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.IMIntentUtil
import com.ixriza.im.chat.cache.ShareParseLruCache
import com.ixriza.im.chat.ui.IMBaseDialogFragment
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.chat.ui.conversation.message.viewholder.MessageViewHolderManager
import com.ixriza.im.chat.ui.conversation.message.viewholder.NormalMessageContentViewHolder
import com.ixriza.im.chat.ui.group.ProfilerFragment
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.client.model.ConversationInfo
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.util.UIUtils

/** A conversation: its messages in their bubbles, a text field to send, and its profile. */
class ConversationFragment : IMBaseDialogFragment() {
    /**
     * Scoped to this fragment. The message holders also call ViewModelProvider with this fragment,
     * so they get this same instance.
     */
    private val viewModel by viewModels<ConversationViewModel>()
    private val chat = ChatManager.getInstance()
    private lateinit var adapter: MessageAdapter

    override fun dialogContentLayout() = R.layout.im_fragment_conversation

    override fun initViews(view: View) {
        super.initViews(view)
        val args = requireArguments()
        // A missing int reads as 0 and a missing target as empty. The keys must be the ones that
        // arguments writes.
        val conversation = Conversation(Conversation.ConversationType.type(args.getInt(KEY_TYPE)), args.getString(KEY_TARGET) ?: "", args.getInt(KEY_LINE))
        // load ignores every call after the first, so a rebuilt view keeps the conversation and
        // messages already loaded.
        viewModel.load(conversation)
        setTitle(conversation.target)
        val list = view.findViewById<RecyclerView>(R.id.rv_messages)
        // stackFromEnd keeps a short list pinned to the bottom, as a chat is read.
        list.layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
        adapter = MessageAdapter(this)
        list.adapter = adapter
        viewModel.nameLiveData().observe(this) { setTitle(it) }
        viewModel.messagesLiveData().observe(this) {
            adapter.setItems(it)
            // Scrolls to the last item, which is the newest because add appends.
            list.scrollToPosition(it.size - 1)
        }
        // Only the changed bubble is redrawn. It is found by reference, because the adapter holds
        // the same UiMessage objects as the view model.
        viewModel.updateLiveData().observe(this) { adapter.notifyItemChanged(adapter.items.indexOf(it)) }
        // When the share cache finishes parsing a message uid, that bubble is redrawn. Uids this
        // screen does not show are ignored.
        ShareParseLruCache.getInstance().parsedLiveData().observe(this) { uid -> viewModel.find(uid)?.let(viewModel::postMessageUpdate) }
        val input = view.findViewById<EditText>(R.id.et_input)
        view.findViewById<View>(R.id.tv_send).setOnClickListener {
            // Text that is blank after trimming sends nothing. The field is cleared only when
            // something is sent.
            val text = input.text.toString().trim()
            if (text.isNotEmpty()) {
                viewModel.send(text)
                input.setText("")
            }
        }
        view.findViewById<TextView>(R.id.tv_profile).apply {
            text = UIUtils.getString(if (conversation.type == Conversation.ConversationType.Channel) R.string.sdk_im_channel_alert_title else R.string.sdk_im_chat_info)
            setOnClickListener { openProfile(conversation) }
        }
    }

    /** The other user's or the group's board, with what it shows fetched first; a channel's list of channels. */
    private fun openProfile(conversation: Conversation) {
        if (conversation.type == Conversation.ConversationType.Channel) {
            IMIntentUtil.startChannelList(activity)
            return
        }
        // Falls back to a bare ConversationInfo when the client keeps none for this conversation.
        val info = chat.getConversation(conversation) ?: ConversationInfo(conversation)
        // The lookups run inside chat.async's first block. The second block opens the profiler
        // with the finished bundle, and the third shows the network error toast.
        chat.async({
            Bundle().apply {
                putParcelable(ProfilerFragment.KEY_CONVERSATION_INFO, info)
                if (conversation.isGroup) {
                    putParcelable(ProfilerFragment.KEY_GROUP_INFO, chat.getGroupInfo(conversation.target, true))
                    // Fetches the members that have no cached user, so they are in the cache when
                    // the profiler shows them. The result itself is not put in the bundle.
                    chat.getUserInfos(chat.getGroupMembers(conversation.target, true).map { it.memberId }.filter { chat.getCachedUser(it) == null })
                } else {
                    putParcelable(ProfilerFragment.KEY_USER_INFO, chat.getUserInfo(conversation.target, null, false))
                }
            }
        }, { IMIntentUtil.startProfiler(activity, it) }) { UIUtils.showCustomToast(UIUtils.getString(R.string.sdk_im_net_error_tooltip)) }
    }

    /**
     * Takes an IMBaseFragment, because MessageViewHolderManager builds every holder by reflection
     * with the fragment and this adapter.
     */
    class MessageAdapter(private val fragment: IMBaseFragment) : RecyclerView.Adapter<NormalMessageContentViewHolder>() {
        val items = ArrayList<UiMessage>()

        fun setItems(list: List<UiMessage>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        /**
         * Every item here maps to a type of 0 or more, because the view model drops messages that
         * have no holder before they reach this list.
         */
        override fun getItemViewType(position: Int) = MessageViewHolderManager.getInstance().viewType(items[position].message.content)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            MessageViewHolderManager.getInstance().create(fragment, this, parent, viewType)

        override fun onBindViewHolder(holder: NormalMessageContentViewHolder, position: Int) = holder.bind(items[position])

        /**
         * Lets each holder clean up when its row is recycled.
         */
        override fun onViewRecycled(holder: NormalMessageContentViewHolder) = holder.onViewRecycled()

        override fun getItemCount() = items.size
    }

    companion object {
        private const val KEY_TYPE = "conversation_type"
        private const val KEY_TARGET = "conversation_target"
        private const val KEY_LINE = "conversation_line"

        /** The screen's arguments: the conversation, with what the caller gave. */
        @JvmStatic
        fun arguments(conversation: Conversation, extra: Bundle?) = Bundle(extra ?: Bundle()).apply {
            putInt(KEY_TYPE, conversation.type.value)
            putString(KEY_TARGET, conversation.target)
            putInt(KEY_LINE, conversation.line)
        }
    }
}
