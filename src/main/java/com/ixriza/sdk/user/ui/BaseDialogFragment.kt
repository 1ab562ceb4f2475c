/*
 * Base dialog that re-applies the game language from IxriZaCore on creation and on every
 * configuration change. It also gives subclasses a helper that shows the fragment at the top of
 * the back stack again if it is hidden.
 */
package com.ixriza.sdk.user.ui

import android.content.res.Configuration
import android.os.Bundle

import androidx.fragment.app.DialogFragment

import com.ixriza.sdk.core.IxriZaCore

abstract class BaseDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The language is restored before super so the new configuration is handled with the game
        // language in place.
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())
        super.onConfigurationChanged(newConfig)
    }

    /**
     * 如果返回栈顶部的Fragment被隐藏，则重新显示它
     */
    protected fun showTopBackStackFragment() {
        try {
            if (requireFragmentManager().backStackEntryCount > 0) {
                // The name of the top back-stack entry is used as a fragment tag, so this only
                // finds a fragment that was added with the same tag as its entry name.
                val topFragmentTag =
                    requireFragmentManager().getBackStackEntryAt(requireFragmentManager().backStackEntryCount - 1).name
                val topFragment = requireFragmentManager().findFragmentByTag(topFragmentTag)
                if (topFragment != null && topFragment.isHidden) {
                    requireFragmentManager().beginTransaction().show(topFragment).commit()
                }
            }
        } catch (e: Exception) {
            // Failures, such as having no fragment manager when detached, are only printed.
            e.printStackTrace()
        }
    }
}
