package com.ixriza.sdk.user.ui

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.testing.SdkTestEnv
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The activity the tests open user-centre pages in. Pages built on BaseUCFragment ask for the display service (their
 * rotation listener) under a hidden name, which makes every such page stop as it opens; this host answers that name
 * as the system does once the page has it.
 */
class UcTestHost : AppCompatActivity() {
    override fun getSystemService(name: String): Any? = super.getSystemService(name.ifEmpty { Context.DISPLAY_SERVICE })

    /** Opens a page the way the program does, by its route tag (its class name). */
    fun <T : Fragment> open(page: Class<T>, bundle: Bundle? = null, isAdd: Boolean = true): T {
        RouteUtil.open(this, page.name, bundle, isAdd)
        idle()
        @Suppress("UNCHECKED_CAST")
        return supportFragmentManager.findFragmentByTag(page.name) as T
    }

    /** Opens a sub page in its parent's container, the way the program does. */
    fun <T : Fragment> openSub(parent: Fragment, page: Class<T>, containerId: Int, bundle: Bundle? = null): T {
        @Suppress("UNCHECKED_CAST")
        val sub = RouteUtil.replaceSubFragment(parent, page.name, containerId, bundle) as T
        idle()
        return sub
    }

    inline fun <reified T : ViewModel> vm(): T = ViewModelProvider(this).get(T::class.java)

    companion object {
        /** A new host; taps of earlier tests, which ran on the same restarted clock, no longer count as fast taps. */
        fun start(): UcTestHost {
            (ThrottlerFastClicksHelper::class.java.getDeclaredField("lastClicks").apply { isAccessible = true }
                .get(ThrottlerFastClicksHelper) as MutableMap<*, *>).clear()
            return Robolectric.buildActivity(UcTestHost::class.java).setup().get()
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Lets the main looper's clock run, for the pages' delayed tasks. */
        fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

        fun until(condition: () -> Boolean) = SdkTestEnv.idleUntil { condition() }

        /** Every value the LiveData takes from now on. */
        fun <T> record(data: LiveData<T>): List<T> = ArrayList<T>().also { values -> data.observeForever { values.add(it) } }

        fun click(fragment: Fragment, id: Int) {
            fragment.requireView().findViewById<View>(id).performClick()
            idle()
        }
    }
}
