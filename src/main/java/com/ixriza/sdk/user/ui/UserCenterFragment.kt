/*
 * Hosts sub-pages as child fragments in a bare FrameLayout whose generated id serves as their
 * container; openSubFragment swaps one in by tag.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.ixriza.sdk.user.base.util.RouteUtil

/**
 * The landscape user centre: the pages it opens show inside it, beside its own content.
 */
class UserCenterFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = View.generateViewId() }

    fun openSubFragment(tag: String, bundle: Bundle?, isAdd: Boolean) {
        val containerId = view?.id ?: return
        // Nothing happens before the view exists, when RouteUtil returns no fragment for the tag,
        // or when that fragment is already added.
        val fragment = RouteUtil.findOrCreateSubFragmentByTag(this, tag)?.takeIf { !it.isAdded } ?: return
        fragment.arguments = bundle
        val transaction = childFragmentManager.beginTransaction().replace(containerId, fragment, tag)
        // Only with isAdd can back return to the previous sub-page; otherwise the replace is not
        // on the back stack and cannot be popped.
        if (isAdd) transaction.addToBackStack(tag)
        transaction.commitAllowingStateLoss()
    }
}
