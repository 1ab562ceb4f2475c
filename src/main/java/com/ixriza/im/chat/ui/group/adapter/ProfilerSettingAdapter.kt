/*
 * Binds ProfilerFragment.Node rows and writes switch changes back into the node itself, so the
 * fragment's list holds the current state. updateItem rebinds one node found by equality.
 */
package com.ixriza.im.chat.ui.group.adapter

import android.app.Activity
import android.view.View
import com.ixriza.im.chat.ui.RowAdapter
import com.ixriza.im.chat.ui.RowHolder
import com.ixriza.im.chat.ui.group.ProfilerFragment

/**
 * The profile's option rows. An editable row shows its text and runs its click when tapped; the
 * others are switches: a flip sets isCheck and then runs the click.
 */
class ProfilerSettingAdapter(activity: Activity?) : RowAdapter<ProfilerFragment.Node>() {
    fun updateData(list: List<ProfilerFragment.Node>) = setItems(list)

    fun updateItem(node: ProfilerFragment.Node) = notifyItemChanged(items.indexOf(node))

    override fun RowHolder.bind(item: ProfilerFragment.Node, position: Int) {
        name.text = item.title
        if (item.isEdit) {
            sub.visibility = View.VISIBLE
            sub.text = item.edittext
            itemView.setOnClickListener { item.click?.invoke(item) }
        } else {
            switch.visibility = View.VISIBLE
            // The state is set without calling the listener, so a rebind never runs click.
            switch.setInitChecked(item.isCheck)
            switch.setOnCheckedChangeListener { _, checked ->
                item.isCheck = checked
                item.click?.invoke(item)
            }
        }
    }
}
