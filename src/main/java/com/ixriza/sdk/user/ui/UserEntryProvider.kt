/*
 * Entry service that, when asked for the login screen, starts UCProxyActivity from the game's
 * Activity, passing the LoginDialogFragment class name as an extra.
 */
package com.ixriza.sdk.user.ui

import android.content.Context
import android.content.Intent
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.service.provider.EntryProviderService
import com.ixriza.sdk.user.base.StringFog

/**
 * Opens the user-centre screens for the other modules: the launch login dialog, in UCProxyActivity over the game.
 */
class UserEntryProvider : EntryProviderService {
    override fun init(context: Context?) {}

    override fun openThirdPartyLoginActivity(isSwitchAccount: Boolean) {
        // Without a game Activity from IxriZaCore, nothing is started.
        val activity = IxriZaCore.getGameActivity() ?: return
        activity.startActivity(Intent(activity, UCProxyActivity::class.java)
            .putExtra(StringFog.decrypt(""), LoginDialogFragment::class.java.name))
    }

    companion object {
        const val ROUTER_PATH = "/user/entry"
    }
}
