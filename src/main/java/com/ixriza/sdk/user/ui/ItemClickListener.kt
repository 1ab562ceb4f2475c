/*
 * Callback from a list row with its adapter position and bound item.
 */
package com.ixriza.sdk.user.ui

interface ItemClickListener<T> {
    fun onItemClicked(position: Int, item: T)
}
