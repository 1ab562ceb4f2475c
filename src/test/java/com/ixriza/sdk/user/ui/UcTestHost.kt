/*
 * Hosts user-centre pages in tests and holds the helpers the page tests share. open routes to a
 * page and returns it, and vm reads the activity's view models. The companion object drives the
 * main looper and records LiveData values.
 */
package com.ixriza.sdk.user.ui

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.testing.SdkTestEnv
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The activity the tests open user-centre pages in. */
class UcTestHost : AppCompatActivity() {
    /** Opens a page the way the program does, by its route tag (its class name). */
    fun <T : Fragment> open(page: Class<T>): T {
        // Opening is committed on the looper, so idling before the tag lookup lets the page be
        // found.
        RouteUtil.open(this, page.name)
        idle()
        @Suppress("UNCHECKED_CAST")
        return supportFragmentManager.findFragmentByTag(page.name) as T
    }

    /**
     * Scoped to this activity. The page tests read check results from it, so the pages must be
     * using this same instance.
     */
    inline fun <reified T : ViewModel> vm(): T = ViewModelProvider(this).get(T::class.java)

    companion object {
        fun start(): UcTestHost = Robolectric.buildActivity(UcTestHost::class.java).setup().get()

        // Runs what is due now without moving the clock; pass is the helper that moves it.
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** Lets the main looper's clock run, for the pages' delayed tasks. */
        fun pass(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

        fun until(condition: () -> Boolean) = SdkTestEnv.idleUntil { condition() }

        /** Every value the LiveData takes from now on. */
        fun <T> record(data: LiveData<T>): List<T> = ArrayList<T>().also { values -> data.observeForever { values.add(it) } }

        // Clicks the view with the given id in the fragment's view, then runs whatever the click
        // posted.
        fun click(fragment: Fragment, id: Int) {
            fragment.requireView().findViewById<View>(id).performClick()
            idle()
        }
    }
}
