/*
 * Extension helpers that user-centre pages use for the keyboard, fragment transactions, delayed
 * tasks, autofill and small checks. Most come in pairs: a Fragment extension, plus a top-level
 * function renamed with @JvmName so that Java, which sees this file as the class FragmentExt, can
 * pass the fragment as the first argument. Every delayed task goes through one main-looper Handler
 * shared by all pages, and a RunnableTaskHelper tracks each page's pending tasks so they can be
 * cancelled together. Transactions commit allowing state loss, so they don't throw after the
 * activity has saved its state.
 */
@file:JvmName("FragmentExt")

package com.ixriza.sdk.user.base.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.autofill.AutofillManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.ixriza.sdk.component.util.AppUtil
import com.ixriza.sdk.component.util.EncryptUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.core.util.NetWorkUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.ui.BaseUCFragment
import java.util.Locale

/**
 * Bound to the main looper, so posted tasks run on the UI thread whichever thread posted them.
 */
private val mainHandler = Handler(Looper.getMainLooper())

/**
 * Reads the current configuration on every call, so it follows rotation; resources throws
 * IllegalStateException if the fragment is not attached.
 */
val Fragment.isLandscape: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

@JvmName("isLandscapeOf")
fun Fragment.isLandscape(): Boolean = isLandscape

@JvmName("isLandscapeFragment")
fun isLandscape(fragment: Fragment): Boolean = fragment.isLandscape

fun Fragment.closeInput() {
    // Uses the page's own view when it has one, otherwise the activity's focused view; if neither
    // exists, nothing happens.
    view?.let { AppUtil.closeInputMethod(it) } ?: activity?.currentFocus?.let { AppUtil.closeInputMethod(it) }
}

@JvmName("closeInputOf")
fun closeInput(fragment: Fragment) = fragment.closeInput()

fun Fragment.openInput(editText: EditText?) {
    editText ?: return
    // Focus is requested first so the keyboard attaches to this box; flag 0 asks for a plain show
    // with no special flags.
    editText.requestFocus()
    (editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(editText, 0)
}

@JvmName("openInputOf")
fun openInput(fragment: Fragment, editText: EditText?) = fragment.openInput(editText)

/**
 * Makes the input method reload its state for this box; a null box or a missing service does
 * nothing.
 */
fun Fragment.restartInput(editText: EditText?) {
    editText ?: return
    (editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.restartInput(editText)
}

@JvmName("restartInputOf")
fun restartInput(fragment: Fragment, editText: EditText?) = fragment.restartInput(editText)

/**
 * Closes the page: pops its back-stack entry when it is on top, else removes it.
 */
fun Fragment.finish() {
    (this as? BaseUCFragment)?.finished = true
    // finished has already been set by this point, so a BaseUCFragment is marked finished even
    // when it is no longer added and nothing else happens.
    if (!isAdded) return
    val fm = parentFragmentManager
    val count = fm.backStackEntryCount
    // Pops only when the top back-stack entry carries this page's tag, as RouteUtil.open names
    // entries. For example, with entries [A, B] and tag B it pops B; with tag A or an empty stack
    // it removes the page directly and leaves the stack as it is.
    if (count > 0 && fm.getBackStackEntryAt(count - 1).name == tag) {
        fm.popBackStack()
    } else {
        // Lets the removal go through even after the activity has saved its state, at the cost of
        // losing the change if the activity is recreated from that state.
        fm.beginTransaction().remove(this).commitAllowingStateLoss()
    }
}

@JvmName("finishOf")
fun finish(fragment: Fragment) = fragment.finish()

fun Fragment.hide() {
    // Hides rather than removes, so the page keeps its state and showPreviousFromBackStack can
    // show it again.
    if (isAdded) parentFragmentManager.beginTransaction().hide(this).commitAllowingStateLoss()
}

/**
 * Shows again the page with this tag that was hidden when the current one opened.
 */
fun Fragment.showPreviousFromBackStack(tag: String, immediately: Boolean = false) {
    // Looks in the activity's manager rather than the parent's, so only top-level pages are found.
    val fm = activity?.supportFragmentManager ?: return
    // Only a hidden page is shown; a tag with no fragment, or one whose page is already visible,
    // does nothing.
    val previous = fm.findFragmentByTag(tag)?.takeIf { it.isHidden } ?: return
    val transaction = fm.beginTransaction().show(previous)
    // immediately runs the transaction synchronously, so the previous page is visible before this
    // call returns.
    if (immediately) transaction.commitNowAllowingStateLoss() else transaction.commitAllowingStateLoss()
}

/**
 * Shows again the last hidden page below this one.
 */
fun showPreviousFromBackStack(fragment: Fragment) {
    val fm = fragment.activity?.supportFragmentManager ?: return
    // Searches from the end of the manager's fragment list for the last hidden page other than
    // this one; if there is none, nothing changes.
    val previous = fm.fragments.lastOrNull { it !== fragment && it.isHidden } ?: return
    fm.beginTransaction().show(previous).commitAllowingStateLoss()
}

fun Fragment.showSubFragmentAndHideOthersByTag(show: String, hide: String) {
    val fm = childFragmentManager
    val transaction = fm.beginTransaction()
    // Both lookups use the child manager and a tag with no fragment is skipped; committing now
    // makes the swap visible before the call returns.
    fm.findFragmentByTag(hide)?.let { transaction.hide(it) }
    fm.findFragmentByTag(show)?.let { transaction.show(it) }
    transaction.commitNowAllowingStateLoss()
}

/**
 * False when the page has no activity or when no fragment carries this tag.
 */
fun Fragment.isAddedFragmentByTag(tag: String): Boolean = activity?.supportFragmentManager?.findFragmentByTag(tag)?.isAdded == true

/**
 * Runs the task on the main thread after the delay, while the page is still added; the helper keeps it for removal.
 */
fun Fragment.postDelayed(delayTime: Long, delayInTask: () -> Unit, helper: RunnableTaskHelper? = null): Runnable? {
    // An object expression rather than a lambda, so that run can hand this, the very Runnable that
    // was posted, to helper.remove.
    val task = object : Runnable {
        override fun run() {
            helper?.remove(this)
            // The task always leaves the helper first; the work itself is dropped if the page was
            // removed before the delay ran out.
            if (isAdded) delayInTask()
        }
    }
    helper?.add(task)
    mainHandler.postDelayed(task, delayTime)
    // Returned so a single task can later be cancelled with removeCallback.
    return task
}

@JvmName("postDelayedOf")
fun postDelayed(fragment: Fragment, delayTime: Long, delayInTask: () -> Unit, helper: RunnableTaskHelper? = null): Runnable? =
    fragment.postDelayed(delayTime, delayInTask, helper)

fun removeCallback(fragment: Fragment, helper: RunnableTaskHelper, runnable: Runnable) {
    // Takes the task out of both the shared handler's queue and the helper, so it neither runs nor
    // stays tracked.
    mainHandler.removeCallbacks(runnable)
    helper.remove(runnable)
}

fun removeCallbacks(fragment: Fragment, helper: RunnableTaskHelper) {
    // Cancels each tracked task on the shared handler and then empties the helper, all under the
    // helper's lock.
    helper.removeAll { mainHandler.removeCallbacks(it) }
}

/**
 * Throws through getString if the page is not attached.
 */
fun Fragment.getStringById(@StringRes id: Int): String = getString(id)

@JvmName("getStringOf")
fun getStringById(fragment: Fragment, @StringRes id: Int): String = fragment.getString(id)

/**
 * Toasts the network error when there is no connection.
 */
fun Fragment.isNetworkConnected(): Boolean {
    // Returns the connection state unchanged; the toast is shown only on the false path, with
    // whatever context the page has at that moment.
    val connected = NetWorkUtil.isConnected()
    if (!connected) ToastUtil.showToastShort(context, R.string.sdk_internet_connection_error_tooltip)
    return connected
}

@JvmName("isNetworkConnectedOf")
fun isNetworkConnected(fragment: Fragment): Boolean = fragment.isNetworkConnected()

/**
 * Hides the system navigation bar, as the game does.
 */
fun Fragment.hideNavigation() {
    // Assigning replaces every other system UI flag on the decor view with these three; sticky
    // immersive mode lets a swipe show the bar briefly before it hides again.
    activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
}

@JvmName("hideNavigationOf")
fun hideNavigation(fragment: Fragment) = fragment.hideNavigation()

fun Fragment.showSaveAutofillDialog() {
    // AutofillManager.commit ends the current autofill session, which lets the autofill service
    // offer to save what was entered; below Android 8.0 or without a context, nothing happens.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context?.getSystemService(AutofillManager::class.java)?.commit()
}

@JvmName("showSaveAutofillDialogOf")
fun showSaveAutofillDialog(fragment: Fragment) = fragment.showSaveAutofillDialog()

fun Fragment.cancelSaveAutofillDialog() {
    // AutofillManager.cancel ends the autofill session without offering to save.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context?.getSystemService(AutofillManager::class.java)?.cancel()
}

@JvmName("cancelSaveAutofillDialogOf")
fun cancelSaveAutofillDialog(fragment: Fragment) = fragment.cancelSaveAutofillDialog()

/**
 * Null below Android 8.0, where autofill importance doesn't exist, so the result can be passed
 * straight back to setImportantForAutofillNo.
 */
fun Activity.getDefaultImportantForAutofill(): Int? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) window.decorView.importantForAutofill else null

fun Activity.setImportantForAutofillNo(importance: Int?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Sets the given importance on the decor view, or AUTO, the platform default, when it is
        // null.
        window.decorView.importantForAutofill = importance ?: View.IMPORTANT_FOR_AUTOFILL_AUTO
    }
}

/**
 * The full package name selects the component ScreenUtil, because this package has its own object
 * of the same name.
 */
fun Activity.getScreenWidth(): Int = com.ixriza.sdk.component.util.ScreenUtil.getScreenWidth(this)

@JvmName("getScreenWidthOf")
fun getScreenWidth(activity: Activity): Int = activity.getScreenWidth()

fun Activity.getScreenHeight(): Int = com.ixriza.sdk.component.util.ScreenUtil.getScreenHeight(this)

/**
 * The digest the user centre knows a mobile number by.
 */
fun String.encrypt(): String = EncryptUtil.md5(this)

/**
 * A null value stays null; any other string, empty included, goes through String.encrypt to
 * EncryptUtil.md5.
 */
@JvmName("encryptOf")
fun encrypt(value: String?): String? = value?.encrypt()

/**
 * Keeps an email or number left to right inside right-to-left text.
 */
fun forceLTRInRTLLanguage(text: String): String =
    if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL) "\u202A$text\u202C" else text
