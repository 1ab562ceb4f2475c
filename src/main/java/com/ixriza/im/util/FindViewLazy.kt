/*
 * A property delegate that finds a view by id inside a RecyclerView holder's item view on the
 * first read and then caches it.
 */
package com.ixriza.im.util

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A view of a holder's item, looked up on first use. */
class FindViewLazy<T : View>(private val holder: RecyclerView.ViewHolder, @IdRes private val id: Int) : ReadOnlyProperty<Any?, T> {
    /**
     * Stays null until the first read, and later reads return this cached view.
     */
    private var view: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        view ?: holder.itemView.findViewById<T>(id).also { view = it }
}
