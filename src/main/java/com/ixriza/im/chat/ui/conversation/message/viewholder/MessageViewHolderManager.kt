/*
 * Maps message content classes to RecyclerView view types and builds the matching holders.
 * register appends a holder class with its bubble layout. The holder's index in kinds becomes the
 * view type of every content class its MessageContentType lists. create reads that index back,
 * inflates the shared row with the bubble inside fl_content, constructs the holder by reflection
 * and calls findView. One instance serves the whole process, and registration and lookup are
 * synchronized on it.
 */
package com.ixriza.im.chat.ui.conversation.message.viewholder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.annotation.MessageContentType
import com.ixriza.im.chat.ui.IMBaseFragment
import com.ixriza.im.client.message.MessageContent

/**
 * Picks the view holder of each message kind, by the contents its MessageContentType names, and
 * the layout of its bubble. Text and audio are known from the start; the share cards are set up
 * after the chat connects.
 */
class MessageViewHolderManager private constructor() {
    /**
     * The index is the view type, so entries are only ever appended; removing one would shift
     * every later type.
     */
    private val kinds = ArrayList<Pair<Class<out NormalMessageContentViewHolder>, Int>>()
    /**
     * When two holders list the same content class, the later registration wins.
     */
    private val types = LinkedHashMap<Class<*>, Int>()

    init {
        register(TextMessageContentViewHolder::class.java, R.layout.im_message_text)
        register(AudioMessageContentViewHolder::class.java, R.layout.im_message_audio)
    }

    /**
     * A second call adds nothing, because register skips holder classes already present. Until
     * this runs, share contents get -1 and are left out of conversations.
     */
    fun initShareCards() {
        register(ShareMessageContentViewHolder::class.java, R.layout.im_message_share)
        register(RichShareMessageContentViewHolder::class.java, R.layout.im_message_rich_share)
        register(RichShareTeamResultMessageContentViewHolder::class.java, R.layout.im_message_rich_share)
    }

    @Synchronized
    private fun register(holder: Class<out NormalMessageContentViewHolder>, layout: Int) {
        if (kinds.any { it.first == holder }) return
        kinds += holder to layout
        // Text registers first and gets 0, and audio gets 1, so the first share card gets 2. A
        // holder without the annotation takes an index that no content maps to.
        holder.getAnnotation(MessageContentType::class.java)?.value?.forEach { types[it.java] = kinds.size - 1 }
    }

    /** The view type of the content's bubble, or -1 when no holder shows it. */
    @Synchronized
    fun viewType(content: MessageContent): Int = types[content.javaClass] ?: -1

    /** A row of the view type: the sender's part, with the bubble's layout inside. */
    fun create(fragment: IMBaseFragment, adapter: RecyclerView.Adapter<*>, parent: ViewGroup, viewType: Int): NormalMessageContentViewHolder {
        val (holder, layout) = synchronized(this) { kinds[viewType] }
        val inflater = LayoutInflater.from(parent.context)
        val row = inflater.inflate(R.layout.im_message_item, parent, false)
        inflater.inflate(layout, row.findViewById<FrameLayout>(R.id.fl_content), true)
        // Every holder class needs a public constructor taking an IMBaseFragment, a
        // RecyclerView.Adapter and a View, or getConstructor throws. findView then runs on the
        // whole row.
        return holder.getConstructor(IMBaseFragment::class.java, RecyclerView.Adapter::class.java, android.view.View::class.java)
            .newInstance(fragment, adapter, row).also { it.findView(row) }
    }

    companion object {
        private val INSTANCE = MessageViewHolderManager()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
