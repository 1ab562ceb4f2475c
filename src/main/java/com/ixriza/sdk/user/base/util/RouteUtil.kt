/*
 * Builds pages by reflection from a route tag and adds them with fragment transactions. Every path
 * goes through create, so an unusable tag yields null and nothing is committed. Top-level pages go
 * into the activity's manager, and sub pages replace a container's contents in the parent's child
 * manager.
 */
package com.ixriza.sdk.user.base.util

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.ixriza.sdk.component.util.LogUtil

/**
 * Opens user-centre pages by route tag. A tag names the page's fragment class; a page opens over the activity's
 * content, a sub page inside its parent's container. A tag that names no page opens nothing.
 */
object RouteUtil {

    private fun create(tag: String, bundle: Bundle?): Fragment? {
        // The tag is used directly as a fully qualified class name.
        val page = try {
            Class.forName(tag)
        } catch (e: ClassNotFoundException) {
            LogUtil.e("no page for route tag '$tag'")
            return null
        }
        // A class that exists but is not a Fragment gives null without logging.
        if (!Fragment::class.java.isAssignableFrom(page)) return null
        // Needs a no-argument constructor that can be called; a missing or inaccessible one throws
        // from here rather than returning null, since only ClassNotFoundException is caught.
        return (page.getDeclaredConstructor().newInstance() as Fragment).apply { arguments = bundle }
    }

    /**
     * @param isAdd whether back returns to the page below; without it the page is closed by its own back
     */
    @JvmStatic
    @JvmOverloads
    fun open(activity: FragmentActivity, tag: String, bundle: Bundle? = null, isAdd: Boolean = true) {
        val fragment = create(tag, bundle) ?: return
        // The tag serves as both the fragment tag and the back-stack name, which is what
        // Fragment.finish compares against when choosing between popping and removing.
        val transaction = activity.supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .add(android.R.id.content, fragment, tag)
        if (isAdd) transaction.addToBackStack(tag)
        transaction.commitAllowingStateLoss()
    }

    @JvmStatic
    fun replaceSubFragment(parent: Fragment, tag: String, @IdRes containerId: Int, bundle: Bundle?): Fragment? {
        val fragment = create(tag, bundle) ?: return null
        // replace removes whatever the container held in the child manager, and committing now
        // means the returned fragment is already attached when the caller gets it.
        parent.childFragmentManager.beginTransaction().replace(containerId, fragment, tag).commitNowAllowingStateLoss()
        return fragment
    }

    @JvmStatic
    fun findOrCreateSubFragmentByTag(parent: Fragment, tag: String): Fragment? =
        parent.childFragmentManager.findFragmentByTag(tag) ?: create(tag, null)

    @JvmStatic
    fun openSubFragment(parent: Fragment, tag: String, @IdRes containerId: Int) {
        replaceSubFragment(parent, tag, containerId, null)
    }
}
