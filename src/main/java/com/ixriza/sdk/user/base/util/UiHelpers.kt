/*
 * Small page helpers: a per-page list of pending delayed tasks, a process-wide click throttle,
 * digit checks, slide transitions, a focus-driven selected state for input boxes, and a keyboard
 * detector based on the visible window frame. The two listener classes must be registered on a
 * view and removed again, since the view tree observer holds each listener until then.
 */
package com.ixriza.sdk.user.base.util

import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.widget.BaseInputView

/**
 * The delayed tasks a page has posted, so that they go with the page.
 */
class RunnableTaskHelper {
    private val tasks = mutableListOf<Runnable>()

    @Synchronized
    fun add(task: Runnable) {
        tasks.add(task)
    }

    @Synchronized
    fun remove(task: Runnable) {
        tasks.remove(task)
    }

    @Synchronized
    fun removeAll(cancel: (Runnable) -> Unit) {
        // Every tracked task is handed to cancel before the list is cleared, and the lock keeps an
        // add from another thread from slipping in between.
        tasks.forEach(cancel)
        tasks.clear()
    }
}

/**
 * Ignores a second tap on the same action within half a second.
 */
object ThrottlerFastClicksHelper {
    private const val INTERVAL = 500L
    /**
     * Shared by the whole process and keyed by action; entries are never removed, so one time is
     * kept for each distinct key.
     */
    private val lastClicks = HashMap<String, Long>()

    @JvmStatic
    @Synchronized
    fun isEffectiveClick(key: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        val last = lastClicks[key]
        // A rejected tap does not move the stored time. For example, taps at 1000, 1300 and 1600
        // ms give true, false, true, because the third tap is 600 ms after the last accepted one.
        // elapsedRealtime is unaffected by wall-clock changes.
        if (last != null && now - last < INTERVAL) return false
        lastClicks[key] = now
        return true
    }
}

object CheckUtil {
    /**
     * Only ASCII 0 to 9 count, so null, empty text, signs, spaces and other scripts' digits all
     * give false.
     */
    @JvmStatic
    fun isNumber(text: String?): Boolean = !text.isNullOrEmpty() && text.all { it in '0'..'9' }

    /** Digits, some of them masked with '*' as the user centre shows a stored number. */
    @JvmStatic
    fun isNumberOrStar(text: String?): Boolean = !text.isNullOrEmpty() && text.all { it in '0'..'9' || it == '*' }
}

/**
 * Page transitions: a page slides in from the side (horizontal) or from below (vertical) as it opens, and out the
 * same way as it closes.
 */
object FragmentAnimationUtil {
    /**
     * Horizontal variant; create decides which transitions animate at all.
     */
    @JvmStatic
    fun createHorizontalTransitAnimation(activity: android.app.Activity, tag: String?, transit: Int, enter: Boolean, nextAnim: Int): Animation? =
        create(activity, transit, enter, true)

    @JvmStatic
    fun createVerticalTransitAnimation(activity: android.app.Activity, tag: String?, transit: Int, enter: Boolean, nextAnim: Int): Animation? =
        create(activity, transit, enter, false)

    private fun create(activity: android.app.Activity, transit: Int, enter: Boolean, horizontal: Boolean): Animation? {
        // Only an entering page on OPEN, or a leaving page on CLOSE, slides; any other pair
        // returns null, leaving the animation choice to the fragment.
        val outside = when {
            transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter -> 1f
            transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter -> 1f
            else -> return null
        }
        // Values are fractions of the parent. An entering page runs from 1 to 0 and a leaving page
        // from 0 to 1, so an opening horizontal page starts one parent width to the right, and a
        // vertical one starts one parent height below.
        val from = if (enter) outside else 0f
        val to = if (enter) 0f else outside
        val type = Animation.RELATIVE_TO_PARENT
        return (if (horizontal) TranslateAnimation(type, from, type, to, type, 0f, type, 0f)
        else TranslateAnimation(type, 0f, type, 0f, type, from, type, to)).apply {
            // Read from an integer resource, so opening and closing share one duration.
            duration = activity.resources.getInteger(R.integer.uc_transitAnimTime).toLong()
        }
    }
}

/**
 * Marks the input box that holds the focus as selected, so that its frame shows it.
 */
class InputBoxViewStatusHelper {
    /**
     * The old box is cleared before the new one is set, so when focus moves between two views
     * inside the same box, that box ends up selected.
     */
    private val listener = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
        inputBoxOf(oldFocus)?.isSelected = false
        inputBoxOf(newFocus)?.isSelected = true
    }

    /**
     * Walks up through the parents, counting the focused view itself, until it reaches a
     * BaseInputView; null means the view is in no input box.
     */
    private tailrec fun inputBoxOf(view: View?): View? =
        if (view == null || view is BaseInputView) view else inputBoxOf(view.parent as? View)

    fun registerGlobalFocusChange(view: View?) {
        // The same listener instance goes to add and to remove, which is what lets
        // removeGlobalFocusChange find it.
        view?.viewTreeObserver?.addOnGlobalFocusChangeListener(listener)
    }

    fun removeGlobalFocusChange(view: View?) {
        view?.viewTreeObserver?.removeOnGlobalFocusChangeListener(listener)
    }
}

/**
 * Watches whether the soft keyboard covers part of a page's window.
 */
class KeyboardStatusDetector {
    fun interface VisibilityListener {
        fun onVisibilityChanged(shown: Boolean)
    }

    private var view: View? = null
    private var listener: VisibilityListener? = null
    private var shown = false
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val root = view?.rootView ?: return@OnGlobalLayoutListener
        val frame = android.graphics.Rect()
        root.getWindowVisibleDisplayFrame(frame)
        // The keyboard counts as shown when more than 15% of the root height lies below the
        // visible frame. For example, a 2000 px root with a frame bottom of 1200 leaves 800 px,
        // over the 300 px threshold, while a 120 px navigation bar stays under it.
        val nowShown = root.height - frame.bottom > root.height * 0.15
        // The listener hears only changes, not every layout pass; shown starts false, so the first
        // keyboard detected fires true.
        if (nowShown != shown) {
            shown = nowShown
            listener?.onVisibilityChanged(nowShown)
        }
    }

    fun registerFragment(fragment: Fragment): KeyboardStatusDetector {
        // Uses the fragment's view as it is now, so register after the view exists; with no view
        // nothing is registered and the detector stays silent.
        view = fragment.view
        view?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        return this
    }

    /**
     * Only one listener is kept, so a second call replaces the first.
     */
    fun setmVisibilityListener(listener: VisibilityListener) {
        this.listener = listener
    }

    fun unregister() {
        // Removes the listener from the registered view's observer and forgets the view; shown is
        // not reset, so a later registration compares against the last known state.
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        view = null
    }
}
