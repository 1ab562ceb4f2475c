/*
 * Base view holder for every message bubble. MessageViewHolderManager constructs it with the
 * fragment, the adapter and the inflated row, then calls findView once. After that the adapter
 * calls bind for each message; bind fills the sender's part and then calls the subclass's onBind.
 * The menu items are found by reflection, sorted by priority and filtered per message. A chosen
 * item is invoked with the row and the message, after a confirmation dialog when it asks for one.
 */
package com.ixriza.im.chat.ui.conversation.message.viewholder

import android.app.AlertDialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.IMParameter
import com.ixriza.im.chat.annotation.EnableContextMenu
import com.ixriza.im.chat.annotation.MessageContextMenuItem
import com.ixriza.im.chat.ui.IMBaseDialogFragment
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.chat.ui.conversation.ConversationViewModel
import com.ixriza.im.chat.ui.conversation.message.model.UiMessage
import com.ixriza.im.chat.ui.utils.ResourceConstants
import com.ixriza.im.chat.ui.widget.WarnTipDialog
import com.ixriza.im.client.message.core.MessageDirection
import com.ixriza.im.client.model.UserInfo
import com.ixriza.im.client.remote.ChatManager
import com.ixriza.im.client.remote.jsonOf
import com.ixriza.im.game.CallGameProxy
import com.ixriza.im.util.FindViewLazy
import com.ixriza.im.util.NameUtils
import com.ixriza.im.util.UIUtils
import com.ixriza.im.widgets.ImAvatarWidget
import java.lang.reflect.Method

/**
 * A message row: the sender's portrait and name, and the bubble the subclass fills. The row is
 * bound with bind; findView runs once the holder is built. With EnableContextMenu a long press on
 * the bubble offers the MessageContextMenuItem methods that contextMenuItemFilter does not exclude.
 */
open class NormalMessageContentViewHolder(
    @JvmField val fragment: IMBaseFragment,
    protected val adapter: RecyclerView.Adapter<*>,
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    /**
     * Replaced on every bind; the menu acts on whichever message the row shows when an item is
     * chosen.
     */
    lateinit var message: UiMessage
    /** The sender, as the client keeps it. */
    var userInfo: UserInfo? = null
    /**
     * Lazy, so the provider is asked only when a subclass first uses it. Keyed by the fragment, it
     * returns the fragment's own ConversationViewModel.
     */
    protected val conversationViewModel by lazy { ViewModelProvider(fragment).get(ConversationViewModel::class.java) }
    protected val ivTranslation: ImageView by FindViewLazy(this, R.id.iv_translation)
    protected val tvBgTranslation: View by FindViewLazy(this, R.id.tv_bg_translation)
    private val portrait: ImAvatarWidget by FindViewLazy(this, R.id.iv_portrait)
    private val senderName: TextView by FindViewLazy(this, R.id.tv_sender_name)

    fun bind(uiMessage: UiMessage) {
        message = uiMessage
        val msg = uiMessage.message
        // Only the cache is read, because bind runs on the main thread. The view model fetches
        // missing senders before it adds their messages.
        userInfo = ChatManager.getInstance().getCachedUser(msg.sender)
        // Received messages sit at the start and show the sender's name; sent ones sit at the end
        // without it. The row's root must be a LinearLayout.
        val received = msg.direction == MessageDirection.Receive
        (itemView as LinearLayout).gravity = if (received) Gravity.START else Gravity.END
        portrait.setAvatarAndFrame(null, userInfo?.portrait, ResourceConstants.defaultAvatarWrapper, ResourceConstants.defaultSingleAvatar)
        portrait.setOnClickListener { CallGameProxy.getInstance().onPortraitClick(IMParameter.getInstance().getServerid(), msg.sender) }
        senderName.visibility = if (received) View.VISIBLE else View.GONE
        // Falls back to the raw sender id when the user is not cached.
        senderName.text = userInfo?.let { NameUtils.getDisplayName(it) } ?: msg.sender
        onBind(uiMessage)
    }

    open fun findView(itemView: View) {
        if (javaClass.isAnnotationPresent(EnableContextMenu::class.java)) {
            // Only fl_content and its descendants get the long press, so the portrait keeps its
            // own click.
            longPress(itemView.findViewById(R.id.fl_content))
        }
    }

    private fun longPress(view: View) {
        // Each descendant gets the same listener, so a long press on any part of the bubble opens
        // the menu.
        view.setOnLongClickListener { showContextMenu() }
        (view as? ViewGroup)?.let { group -> (0 until group.childCount).forEach { longPress(group.getChildAt(it)) } }
    }

    open fun onBind(message: UiMessage) {}

    open fun updateTextSize(scale: Float) {}

    open fun onViewRecycled() {}

    /** True leaves the item out of the message's menu. */
    open fun contextMenuItemFilter(uiMessage: UiMessage, tag: String) = false

    /**
     * Defaults to the annotation's title. When no annotated method has the tag, the tag itself is
     * used.
     */
    open fun contextMenuItemTitle(uiMessage: UiMessage, tag: String): String = menuItems().firstOrNull { it.first.tag == tag }?.first?.title ?: tag

    /** The question asked before the item runs, for items that need confirming. */
    open fun contextMenuItemConfirmTitle(uiMessage: UiMessage, tag: String) = ""

    /** A tap on the bubble: the keyboard goes away. */
    fun onClickMessage() {
        (fragment as? IMBaseDialogFragment)?.hideSoftInput()
    }

    fun hideTranslation() {
        ivTranslation.visibility = View.GONE
        tvBgTranslation.visibility = View.GONE
    }

    /**
     * Items sort by priority, lowest first. confirm makes the menu ask the
     * contextMenuItemConfirmTitle question before the item runs.
     */
    @MessageContextMenuItem(tag = "Report", title = "Report", priority = 20, confirm = true)
    fun report(itemView: View, message: UiMessage) {
        val msg = message.message
        val chat = ChatManager.getInstance()
        chat.async({
            // Sends the conversation's target, its type value and the message uid. Success shows
            // nothing; failure shows the network error toast.
            chat.post("report", jsonOf("target" to msg.conversation.target, "type" to msg.conversation.type.value, "messageUid" to msg.messageUid))
        }, {}, { UIUtils.showCustomToast(UIUtils.getString(R.string.sdk_im_net_error_tooltip)) })
    }

    /**
     * Class.getMethods lists public methods, inherited ones included. A subclass adds an item by
     * declaring a public annotated method that takes the View and the UiMessage that invoke
     * passes.
     */
    private fun menuItems(): List<Pair<MessageContextMenuItem, Method>> = javaClass.methods
        .mapNotNull { method -> method.getAnnotation(MessageContextMenuItem::class.java)?.let { it to method } }
        .sortedBy { it.first.priority }

    private fun showContextMenu(): Boolean {
        val items = menuItems().filter { !contextMenuItemFilter(message, it.first.tag) }
        // Returning false leaves the long press unconsumed when every item is filtered out.
        if (items.isEmpty()) return false
        val activity = fragment.activity
        AlertDialog.Builder(activity).setItems(items.map { contextMenuItemTitle(message, it.first.tag) }.toTypedArray()) { _, which ->
            val (item, method) = items[which]
            // The message is captured when the item is chosen, so a confirmed action still runs on
            // it even if the row is rebound while the dialog is open.
            val target = message
            if (item.confirm) {
                WarnTipDialog.Builder(activity).setMessage(contextMenuItemConfirmTitle(target, item.tag))
                    .setPositiveButton(UIUtils.getString(R.string.sdk_im_confirm_linkbutton)) { method.invoke(this, itemView, target) }
                    .setNegativeButton(UIUtils.getString(R.string.sdk_im_cancel_linkbutton)) {}.build().show()
            } else {
                // Items without confirm run as soon as they are chosen.
                method.invoke(this, itemView, target)
            }
        }.show()
        return true
    }
}
