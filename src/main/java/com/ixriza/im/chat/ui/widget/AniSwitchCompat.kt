/*
 * Remembers the listener it is given, so setInitChecked can detach it, set the state silently and
 * attach it again. Ordinary changes to the checked state still call the listener.
 */
package com.ixriza.im.chat.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat

/** A switch whose state can also be set without telling its listener, as when a row is bound. */
class AniSwitchCompat @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs) {
    private var listener: CompoundButton.OnCheckedChangeListener? = null

    override fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        this.listener = listener
        super.setOnCheckedChangeListener(listener)
    }

    fun setInitChecked(checked: Boolean) {
        super.setOnCheckedChangeListener(null)
        // The listener is detached at this point, so this change reaches no one.
        isChecked = checked
        super.setOnCheckedChangeListener(listener)
    }
}
