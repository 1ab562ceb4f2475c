/*
 * Builds each row in code as an icon followed by a name. Icon, text, visibility, dimming and click
 * are all set on every bind, so recycled rows carry nothing over. Clicks reach itemClickListener
 * with the row's current adapter position.
 */
package com.ixriza.sdk.user.ui.adapter

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.ui.ItemClickListener

/**
 * The login types as icons (horizontal list) or as icon-and-name rows. For binding (type 2), a platform the account is
 * already bound to shows dimmed and does nothing.
 */
class ThirdPartyAdapter(
    private val context: Context,
    private val accountInfo: AccountInfo?,
    private val items: List<LoginTypeInfo>,
    private val iconsOnly: Boolean,
    private val type: Int,
    private val isLaunchDialog: Boolean,
    private val itemClickListener: ItemClickListener<LoginTypeInfo>
) : RecyclerView.Adapter<ThirdPartyAdapter.Holder>() {

    class Holder(val row: LinearLayout, val icon: ImageView, val name: TextView) : RecyclerView.ViewHolder(row)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        /**
         * A LinearLayout's default orientation is horizontal, so the icon sits left of the name.
         */
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(12, 12, 12, 12)
        }
        val icon = ImageView(context)
        val name = TextView(context).apply { setPadding(16, 0, 0, 0) }
        row.addView(icon)
        row.addView(name)
        return Holder(row, icon, name)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Every item shows its launchUnBindIconRes whether bound or not; only alpha marks a bound
        // one.
        holder.icon.setImageResource(item.launchUnBindIconRes)
        holder.name.setText(item.loginTextRes)
        // GONE rather than INVISIBLE, so an icons-only row shrinks to the icon.
        holder.name.visibility = if (iconsOnly) android.view.View.GONE else android.view.View.VISIBLE
        val bound = type == BIND && isBound(item)
        holder.row.alpha = if (bound) 0.4f else 1f
        // The listener is set on bound rows too but does nothing for them, so those rows accept
        // taps without effect.
        holder.row.setOnClickListener { if (!bound) itemClickListener.onItemClicked(holder.adapterPosition, item) }
    }

    /**
     * Only a Google item can count as bound, and only when accountInfo has a non-empty googleId; a
     * null accountInfo yields a null id, so nothing is bound.
     */
    private fun isBound(item: LoginTypeInfo) = item.platform == LoginTypeMananger.GOOGLE && !accountInfo?.googleId.isNullOrEmpty()

    private companion object {
        const val BIND = 2
    }
}
