/*
 * Manages the chat screens as fragments added to the activity's content view, each tagged with its
 * class's simple name and found by that tag. startIM, hideUI and closeUI change which screens are
 * visible and set or clear the blur on the game's own views. They tell the game through
 * CallGameProxy only when visibility really changes. The other methods open one screen on top,
 * close one by tag, or close all but the conversation list, without blurring or telling the game.
 */
package com.ixriza.im.chat

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixriza.im.chat.config.ImChatConfig
import com.ixriza.im.chat.ui.black.BlackListFragment
import com.ixriza.im.chat.ui.channel.ChannelListFragment
import com.ixriza.im.chat.ui.conversation.ConversationFragment
import com.ixriza.im.chat.ui.conversation.ConversationListFragment
import com.ixriza.im.chat.ui.friends.ApplyListFragment
import com.ixriza.im.chat.ui.friends.FriendsManagerFragment
import com.ixriza.im.chat.ui.friends.SearchFriendFragment
import com.ixriza.im.chat.ui.group.ChatMemFragment
import com.ixriza.im.chat.ui.group.MembersFragment
import com.ixriza.im.chat.ui.group.ProfilerFragment
import com.ixriza.im.chat.ui.share.ShareSelectListFragment
import com.ixriza.im.chat.ui.UIViewModel
import com.ixriza.im.client.model.Conversation
import com.ixriza.im.game.CallGameProxy

/**
 * Opens and closes the chat screens in the game's activity. Each screen lies over the content of
 * the activity, the newest on top, under the tag of its class name.
 */
object IMIntentUtil {
    /**
     * These must equal the simple names of the fragment classes, since open tags each screen with
     * its simple class name; renaming a class breaks these lookups.
     */
    const val TAG_FRAGMENT_MAIN = "ConversationListFragment"
    const val TAG_FRAGMENT_FRIEND_MANAGER = "FriendsManagerFragment"
    const val TAG_FRAGMENT_PROFILER = "ProfilerFragment"

    /**
     * Chat screens are told apart by package prefix, so the game's own fragments are left out of
     * showing, hiding and the blur.
     */
    private fun screens(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.filter { it.javaClass.name.startsWith("com.ixriza.im.") }

    /** Shows the screen, in place of one of its kind that is open. */
    @JvmStatic
    fun open(activity: FragmentActivity?, fragment: Fragment, bundle: Bundle?) {
        val manager = activity?.supportFragmentManager ?: return
        val tag = fragment.javaClass.simpleName
        fragment.arguments = bundle
        // Removing the old screen and adding the new one in one transaction keeps the new one last
        // among the content's children, that is, on top. Committing now makes it findable by tag
        // as soon as this returns.
        manager.beginTransaction().apply { manager.findFragmentByTag(tag)?.let { remove(it) } }
            .add(android.R.id.content, fragment, tag).commitNowAllowingStateLoss()
    }

    /** Opens the conversation list, or shows the hidden chat screens; the game is told when the window shows. */
    @JvmStatic
    fun startIM(activity: FragmentActivity, bundle: Bundle?) {
        // True when the list had to be created; the bundle is used only then, so restoreUI's null
        // bundle changes nothing for an existing list.
        val opened = activity.supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_MAIN) == null
        if (opened) open(activity, ConversationListFragment(), bundle)
        val hidden = screens(activity).filter { it.isHidden }
        activity.supportFragmentManager.beginTransaction().apply { hidden.forEach { show(it) } }.commitNowAllowingStateLoss()
        // Runs after the screens are committed, so the view of a list just created is excluded and
        // only the game's views blur.
        blurBehind(activity, ImChatConfig.blurRadius)
        // Calling this with the chat already shown reapplies the blur but sends the game nothing.
        if (opened || hidden.isNotEmpty()) CallGameProxy.getInstance().onUIChanged(true)
    }

    @JvmStatic
    fun restoreUI(activity: FragmentActivity) = startIM(activity, null)

    /** Hides the chat screens; the friend search is reset for the next time they show. */
    @JvmStatic
    fun hideUI(activity: FragmentActivity) {
        val shown = screens(activity).filter { !it.isHidden }
        activity.supportFragmentManager.beginTransaction().apply { shown.forEach { hide(it) } }.commitNowAllowingStateLoss()
        blurBehind(activity, 0f)
        UIKit.getAppScopeViewModel(UIViewModel::class.java).resetFriendSearchView()
        if (shown.isNotEmpty()) CallGameProxy.getInstance().onUIChanged(false)
    }

    @JvmStatic
    fun closeUI(activity: FragmentActivity) {
        // Checked before removal, so the game is told only when a screen was visible; already
        // hidden screens are removed silently.
        val shown = screens(activity).any { !it.isHidden }
        destroyAllUIFragment(activity)
        if (shown) CallGameProxy.getInstance().onUIChanged(false)
    }

    /** Removes every chat screen the activity shows. */
    @JvmStatic
    fun destroyAllUIFragment(activity: FragmentActivity) {
        blurBehind(activity, 0f)
        val screens = screens(activity)
        if (screens.isNotEmpty()) {
            // Unlike the other methods, this commit is not immediate, so the screens stay findable
            // by tag until the transaction runs.
            activity.supportFragmentManager.beginTransaction().apply { screens.forEach { remove(it) } }.commitAllowingStateLoss()
        }
    }

    /** Blurs the game's views behind the chat screens by the radius where the system can (Android 12 on); 0 is none. */
    private fun blurBehind(activity: FragmentActivity, radius: Float) {
        // RenderEffect exists only from Android 12, so on older systems the game's views are not
        // blurred.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val chat = screens(activity).map { it.view }
        activity.findViewById<ViewGroup>(android.R.id.content)?.children?.filter { it !in chat }?.forEach {
            // Only the content's direct children at this moment change, so a view added later is
            // not blurred. A radius of 20 gives a 20 by 20 blur clamped at the edges, and 0 clears
            // it.
            it.setRenderEffect(if (radius > 0) RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP) else null)
        }
    }

    /** Closes the screen with that tag. */
    @JvmStatic
    fun backFragment(activity: FragmentActivity?, tag: String) {
        val manager = activity?.supportFragmentManager ?: return
        manager.findFragmentByTag(tag)?.let { manager.beginTransaction().remove(it).commitNowAllowingStateLoss() }
    }

    /** Closes every chat screen but the conversation list. */
    @JvmStatic
    fun closeAllButMain(activity: FragmentActivity?) {
        activity ?: return
        // No blur change and no message to the game; the conversation list stays as it is.
        activity.supportFragmentManager.beginTransaction().apply { screens(activity).filter { it.tag != TAG_FRAGMENT_MAIN }.forEach { remove(it) } }
            .commitNowAllowingStateLoss()
    }

    /** Opens the conversation over the conversation list; the game is told of the switch. */
    @JvmStatic
    fun startConversation(activity: FragmentActivity, conversation: Conversation, bundle: Bundle?) {
        // Makes sure the list exists and is shown first. The conversation then replaces any open
        // conversation screen, since all conversation screens share one tag.
        startIM(activity, null)
        open(activity, ConversationFragment(), ConversationFragment.arguments(conversation, bundle))
        CallGameProxy.getInstance().onConversationSwitched(conversation)
    }

    @JvmStatic
    fun startProfiler(activity: FragmentActivity?, bundle: Bundle) = open(activity, ProfilerFragment(), bundle)

    @JvmStatic
    fun startFriendsManager(activity: FragmentActivity?) = open(activity, FriendsManagerFragment(), null)

    @JvmStatic
    fun startBlackList(activity: FragmentActivity?) = open(activity, BlackListFragment(), null)

    @JvmStatic
    fun startChannelList(activity: FragmentActivity?) = open(activity, ChannelListFragment(), null)

    @JvmStatic
    fun startSearchFriendFragment(activity: FragmentActivity?, bundle: Bundle?) = open(activity, SearchFriendFragment(), bundle)

    @JvmStatic
    fun startApplyListFragment(activity: FragmentActivity?, bundle: Bundle?) = open(activity, ApplyListFragment(), bundle)

    /** Picks friends to add to the group, or to start a group chat with. */
    @JvmStatic
    fun startChatMemFragment(activity: FragmentActivity, bundle: Bundle) = open(activity, ChatMemFragment(), bundle)

    @JvmStatic
    fun startMembersFragment(activity: FragmentActivity?, bundle: Bundle) = open(activity, MembersFragment(), bundle)

    /** Opens the share-target list over the game; its arguments are the game's callback and conversations. */
    @JvmStatic
    fun startShareSelectListFragment(activity: FragmentActivity, bundle: Bundle) = open(activity, ShareSelectListFragment(), bundle)
}
