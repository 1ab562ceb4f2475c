/*
 * Tests KeyboardMonitor under Robolectric: whether it attaches to an activity, how it changes the
 * window's soft input mode, and how keyboard height readings reach registered watchers and
 * BaseFragment pages. Each test builds a FragmentActivity and adds FormFragment (a scrolling form
 * with a text field) or PageFragment. It then drives KeyboardMonitorHeightListener directly with
 * heights. A new listener instance is made for every reading, so the watchers and injected state
 * the assertions see are held by KeyboardMonitor, not by a listener object.
 */
package com.ixriza.sdk.user.base.keyboardmonitor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.ui.BaseFragment
import com.ixriza.testing.SdkTestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class KeyboardMonitorTest {

    /**
     * A ScrollView around a text field and a button. edit is set in onCreateView, so it can only
     * be used once the view exists.
     */
    class FormFragment : Fragment() {
        lateinit var edit: EditText
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val form = LinearLayout(requireContext())
            edit = EditText(requireContext()).also { form.addView(it) }
            form.addView(Button(requireContext()))
            return ScrollView(requireContext()).apply { addView(form) }
        }
    }

    /**
     * Overriding inflateRootView with a bare LinearLayout lets layoutId return 0 without needing a
     * layout resource. keyboardChanged keeps every value the page is told, in order.
     */
    class PageFragment : BaseFragment() {
        val heard = ArrayList<Boolean>()
        override fun layoutId() = 0
        override fun setup() {}
        override fun inflateRootView(inflater: LayoutInflater, container: ViewGroup?): View = LinearLayout(requireContext())
        override fun keyboardChanged(visible: Boolean) {
            heard.add(visible)
        }
    }

    private val heard = ArrayList<Boolean>()

    /**
     * The watcher follows the fragment's current view, which is null before onCreateView and after
     * the view is destroyed.
     */
    private fun watcher(fragment: Fragment) = object : KeyboardMonitor.IInputMonitor {
        override fun onInputStatusChange(isKeyboardOpen: Boolean) {
            heard.add(isKeyboardOpen)
        }

        override fun getKeyboardMonitoredView(): View? = fragment.view
        override fun needEffectAfterApplyAdjust() = true
    }

    @Test
    fun landscapeFormsAreWatchedWhileTheirPageIsShown() {
        SdkTestEnv.startApp()
        val portrait = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        KeyboardMonitor.injectMonitor(portrait)
        portrait.supportFragmentManager.beginTransaction().add(android.R.id.content, FormFragment()).commitNow()
        // In the default portrait configuration, injecting and then adding a form leaves the
        // monitor uninjected.
        assertFalse(KeyboardMonitor.isInjected)

        RuntimeEnvironment.setQualifiers("+land")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // ADJUST_RESIZE is set first so the test can see the monitor replace it with
        // ADJUST_NOTHING and later put it back.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        KeyboardMonitor.injectMonitor(activity)
        val form = FormFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, form).commitNow()
        assertTrue(KeyboardMonitor.isInjected)
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING, activity.window.attributes.softInputMode)

        val watcher = watcher(form)
        KeyboardMonitor.registerWatching(watcher)
        form.edit.registerAutoScroll(form.requireView(), form.edit)
        form.edit.requestFocus()
        // A height of 400 reads as keyboard open and 0 as closed. The second argument is false for
        // every reading here.
        KeyboardMonitorHeightListener().onHeightChanged(400, false)
        assertEquals(true, heard.last())
        // Runs whatever the open reading posted to the main looper before the close reading
        // arrives.
        ShadowLooper.idleMainLooper()
        KeyboardMonitorHeightListener().onHeightChanged(0, false)
        assertEquals(false, heard.last())
        KeyboardMonitor.unRegisterWatching(watcher)
        val count = heard.size
        KeyboardMonitorHeightListener().onHeightChanged(300, false)
        // Once the watcher is unregistered, a further reading adds nothing to heard.
        assertEquals(count, heard.size)

        // Removing the only watched form undoes the injection and restores the mode the window had
        // before.
        activity.supportFragmentManager.beginTransaction().remove(form).commitNow()
        assertFalse(KeyboardMonitor.isInjected)
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, activity.window.attributes.softInputMode)
    }

    @Test
    fun parentSearchEndsAtTheTopmostViewWhenNoParentHoldsTheChild() {
        SdkTestEnv.startApp()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val form = FormFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, form).commitNow()
        // No ancestor has the id tvContentTitle, so the upward search returns the last view it
        // reached, the window's decor view.
        assertSame(activity.window.decorView, form.edit.getParentView(R.id.tvContentTitle))
    }

    @Test
    fun pageBackFromTheBackStackStillHearsTheKeyboard() {
        SdkTestEnv.startApp()
        val pages = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager
        val page = PageFragment()
        pages.beginTransaction().add(android.R.id.content, page).commitNow()
        // The form replaces the page and goes on the back stack, so popping brings the page back
        // with a new view.
        pages.beginTransaction().replace(android.R.id.content, FormFragment()).addToBackStack(null).commit()
        pages.executePendingTransactions()
        pages.popBackStackImmediate()
        // Closed then open ends on an open reading, so the page's last value is true only if it
        // still listens after returning from the back stack.
        KeyboardMonitorHeightListener().onHeightChanged(0, false)
        KeyboardMonitorHeightListener().onHeightChanged(400, false)
        assertEquals(true, page.heard.lastOrNull())
    }
}
