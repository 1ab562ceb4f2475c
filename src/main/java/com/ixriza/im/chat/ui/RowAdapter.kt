/*
 * Gives the chat screens one list row and one adapter base. RowAdapter inflates im_item_row into a
 * RowHolder, resets the holder on every bind, then hands it with its item to the subclass's bind.
 * That bind turns on only the views it uses. Items are always replaced as a whole through
 * setItems.
 */
package com.ixriza.im.chat.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.chat.R
import com.ixriza.im.chat.ui.widget.AniSwitchCompat
import com.ixriza.im.widgets.ImAvatarWidget

/** A list row of the chat screens: avatar, state dot, name, second line, two buttons and a switch. */
class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
    val avatar: ImAvatarWidget = view.findViewById(R.id.iv_avatar)
    val dot: View = view.findViewById(R.id.v_dot)
    val name: TextView = view.findViewById(R.id.tv_name)
    val sub: TextView = view.findViewById(R.id.tv_sub)
    val action: TextView = view.findViewById(R.id.tv_action)
    val action2: TextView = view.findViewById(R.id.tv_action2)
    val switch: AniSwitchCompat = view.findViewById(R.id.sc_switch)

    /** Shows the view with the text, and runs the click when it is tapped. */
    fun button(view: TextView, text: String, enabled: Boolean = true, click: () -> Unit) {
        // The view is made visible here, so a subclass need not undo the GONE that
        // onBindViewHolder set before its bind ran.
        view.visibility = View.VISIBLE
        view.text = text
        view.isEnabled = enabled
        view.setOnClickListener { click() }
    }
}

/** The rows of a list; a new bind starts from a row with only the name showing. */
abstract class RowAdapter<T> : RecyclerView.Adapter<RowHolder>() {
    protected val items = ArrayList<T>()

    /**
     * Copies the elements into the adapter's own list, so later changes to the caller's list do
     * not reach the rows; every row is then redrawn.
     */
    open fun setItems(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    protected abstract fun RowHolder.bind(item: T, position: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.im_item_row, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        // Recycled rows keep what an earlier item showed. Hiding every optional view and dropping
        // both listeners means an item that uses no dot, button or switch never inherits one. The
        // switch's old listener is removed before bind can set the checked state. The name is the
        // only view never hidden.
        listOf(holder.avatar, holder.dot, holder.sub, holder.action, holder.action2, holder.switch).forEach { it.visibility = View.GONE }
        holder.itemView.setOnClickListener(null)
        holder.switch.setOnCheckedChangeListener(null)
        holder.bind(items[position], position)
    }

    override fun getItemCount() = items.size
}
