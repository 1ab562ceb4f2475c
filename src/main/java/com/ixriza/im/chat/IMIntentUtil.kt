package com.ixriza.im.chat

import androidx.fragment.app.FragmentActivity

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
}
