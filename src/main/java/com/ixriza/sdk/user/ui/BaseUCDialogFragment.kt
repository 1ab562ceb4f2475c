/*
 * Inflates a shared dialog layout as the root view of a UC fragment, once per instance. Later
 * onCreateView calls return the same cached view.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixriza.sdk.user.base.R

abstract class BaseUCDialogFragment : BaseUCFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.uc_common_base_dialog, container, false)
            // Consume all touches on the dialog root.
            mRootView?.setOnTouchListener { view, _ ->
                view.performClick()
                true
            }
        }
        return mRootView
    }
}
