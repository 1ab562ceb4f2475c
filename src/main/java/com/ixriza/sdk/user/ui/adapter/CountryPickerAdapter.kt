/*
 * Renders the whole country list as plain TextViews; changeData swaps the list, and clicks on
 * country rows go to itemClickListener.
 */
package com.ixriza.sdk.user.ui.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.ui.ItemClickListener

/**
 * Countries with flag, name and area code; an item without an area code is a group title.
 */
class CountryPickerAdapter(
    private val context: Context,
    private val itemClickListener: ItemClickListener<CountryMobileAreaCodeInfo>
) : RecyclerView.Adapter<CountryPickerAdapter.Holder>() {
    private var items: List<CountryMobileAreaCodeInfo> = emptyList()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun changeData(list: List<CountryMobileAreaCodeInfo>) {
        // Stores the caller's list as it is and redraws every row.
        items = list
        notifyDataSetChanged()
    }

    /**
     * Padding is in pixels: 24 left and right, 20 top and bottom.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(context).apply { setPadding(24, 20, 24, 20) })

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val isTitle = item.areaCode == null
        holder.text.text = if (isTitle) item.name else "${item.icon} ${item.name}  ${item.areaCode}"
        holder.text.setTypeface(null, if (isTitle) Typeface.BOLD else Typeface.NORMAL)
        // Title rows get a null listener so that a recycled holder cannot keep a country row's
        // click. The position is read at click time, so it follows rows that moved after binding.
        holder.text.setOnClickListener(if (isTitle) null else ({ itemClickListener.onItemClicked(holder.adapterPosition, item) }))
    }
}
