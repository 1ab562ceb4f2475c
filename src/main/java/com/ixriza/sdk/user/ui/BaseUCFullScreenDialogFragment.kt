/*
 * setup runs once the view exists, and closeDialog dismisses even after state is saved, where a
 * plain dismiss would throw.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

/**
 * A dialog over the whole screen.
 */
abstract class BaseUCFullScreenDialogFragment : BaseDialogFragment() {

    abstract fun setup()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()
    }

    override fun onStart() {
        super.onStart()
        // After super.onStart the dialog is showing, so this size replaces the window's default
        // one.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun closeDialog() {
        dismissAllowingStateLoss()
    }
}
