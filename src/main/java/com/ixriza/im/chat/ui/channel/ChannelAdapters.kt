/*
 * Provides two row adapters for the language channels. ChannelGroupAdapter lists the pages and
 * reports a tapped page's index. ChannelListAdapter lists one page's channels and reports a tapped
 * row's position. Both report Int values to a listener set on the adapter. confirmSelect turns a
 * position into the current channel's gid, and all rows are redrawn so the dot moves.
 */
package com.ixriza.im.chat.ui.channel

import com.ixriza.im.chat.data.LanguageChannel
import com.ixriza.im.chat.data.LanguageChannelResult
import com.ixriza.im.chat.ui.RowAdapter
import com.ixriza.im.chat.ui.RowHolder

interface OnChannelItemClickListener<T> {
    fun onItemClick(item: T)
}

/** The pages of channels; a tap asks for the page's channels by its index. */
class ChannelGroupAdapter : RowAdapter<LanguageChannelResult.Group>() {
    private var listener: OnChannelItemClickListener<Int>? = null

    fun setOnItemClickListener(listener: OnChannelItemClickListener<Int>) {
        this.listener = listener
    }

    /**
     * A null result, or a result without groups, empties the list.
     */
    fun updateChannelGroup(result: LanguageChannelResult?) = setItems(result?.groups.orEmpty())

    override fun RowHolder.bind(item: LanguageChannelResult.Group, position: Int) {
        name.text = item.name
        itemView.setOnClickListener { listener?.onItemClick(item.index) }
    }
}

/** The channels of a page; the current one is ticked, and a tap hands the row's position on. */
class ChannelListAdapter : RowAdapter<LanguageChannel>() {
    private var listener: OnChannelItemClickListener<Int>? = null
    /**
     * The gid of the ticked channel; bind compares each row's gid with it.
     */
    private var curChannel = ""

    fun setOnItemClickListener(listener: OnChannelItemClickListener<Int>) {
        this.listener = listener
    }

    fun getData(): List<LanguageChannel> = items

    fun setCurChannel(gid: String) {
        curChannel = gid
        // Every row is redrawn, because the dot must leave the old row as well as appear on the
        // new one.
        notifyDataSetChanged()
    }

    fun updateChannelList(list: List<LanguageChannel>) = setItems(list)

    /** The channel at the position became the current one. */
    fun confirmSelect(position: Int) {
        // A position outside the list is ignored and the current channel stays as it was.
        items.getOrNull(position)?.let { setCurChannel(it.gid) }
    }

    override fun RowHolder.bind(item: LanguageChannel, position: Int) {
        name.text = item.name
        dot.visibility = if (item.gid == curChannel) android.view.View.VISIBLE else android.view.View.GONE
        itemView.setOnClickListener { listener?.onItemClick(position) }
    }
}
