package com.ixriza.im.chat

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ixriza.im.chat.ui.share.ShareSelectListFragment

object IMIntentUtil {
    /** Removes every chat screen the activity shows. */
    @JvmStatic
    fun destroyAllUIFragment(activity: FragmentActivity) {
        val manager = activity.supportFragmentManager
        val screens = manager.fragments.filter { it.javaClass.name.startsWith("com.ixriza.im.") }
        if (screens.isNotEmpty()) {
            manager.beginTransaction().apply { screens.forEach { remove(it) } }.commitAllowingStateLoss()
        }
    }

    /** Opens the share-target list over the game; its arguments are the game's callback and conversations. */
    @JvmStatic
    fun startShareSelectListFragment(activity: FragmentActivity, bundle: Bundle) {
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, ShareSelectListFragment().apply { arguments = bundle })
            .addToBackStack(null).commitAllowingStateLoss()
    }
}
