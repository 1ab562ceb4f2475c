/*
 * Gives each item the same right and bottom gap; for example, space 8 adds 8 px after every column
 * and row, and none at the top or left.
 */
package com.ixriza.im.chat.ui.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Leaves space px below and to the right of each item. */
class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, 0, space, space)
    }
}
