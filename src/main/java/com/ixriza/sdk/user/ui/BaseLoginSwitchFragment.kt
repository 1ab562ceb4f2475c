/*
 * Base for the login-switch pages. A subclass supplies layoutId and its own fields, and the base
 * gives it the selected remembered user, the shared password field that can be hidden, and
 * keyboard handling. When a tracked field gains focus, delayComputeScrollY waits 100 ms, measures
 * the offset with ScrollerViewHelper and posts it on emailViewModel.scrollerViewLiveData. All
 * delayed work goes through runnableTaskHelper from BaseUCFragment.
 */
package com.ixriza.sdk.user.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView

/**
 * A page of the login-switch screen (check, sign in, register). It sits inside the email or mobile container, under
 * its account and password fields, so it has no header of its own; the screen scrolls for it.
 */
abstract class BaseLoginSwitchFragment : BaseUCFragment() {

    protected var currentSelectedUser: UserListInfo? = null
        @JvmName("selectedUser") get
        @JvmName("selectedUser") set

    protected fun getCurrentSelectedUser() = currentSelectedUser

    protected fun setCurrentSelectedUser(user: UserListInfo?) {
        currentSelectedUser = user
    }

    /**
     * Inflated unattached; container only supplies the layout params.
     */
    override fun inflateRootView(inflate: LayoutInflater, container: ViewGroup?): View =
        inflate.inflate(layoutId(), container, false)

    override fun setup() {}

    open fun setSelectedUserInfo(userListInfo: UserListInfo?) {}

    /**
     * The container's password field takes part in autofill even where the page does not show it. The page that takes
     * it over drops what the previous page listened to on it.
     */
    fun showLoginInputPasswordView(view: EmailPasswordView?, show: Boolean) {
        view ?: return
        view.setEditTextAfterTextChanged(null)
        view.alpha = if (show) 1f else 0f
        // Hidden with alpha 0 and a 1-pixel height instead of GONE, so the field stays laid out;
        // WRAP_CONTENT restores its size, and reassigning layoutParams makes the view lay out
        // again.
        view.layoutParams = view.layoutParams?.apply { height = if (show) ViewGroup.LayoutParams.WRAP_CONTENT else 1 }
    }

    val onLastEditTextFocusChangeListener = object : BaseInputView.EditTextFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            // Only gaining focus schedules a scroll; losing focus does nothing.
            if (hasFocus) delayComputeScrollY()
        }
    }

    /**
     * Once the keyboard is up, asks the screen to scroll until this page is above it.
     */
    fun delayComputeScrollY() {
        postDelayed(100L, {
            // A null offset from the helper counts as 0, and a zero offset posts nothing, so no
            // scroll event is sent when there is nothing to move.
            val dy = ScrollerViewHelper.computeOpenedKeyboardScrollY(requireActivity(), mRootView, mRootView) ?: 0
            if (dy != 0) emailViewModel.scrollerViewLiveData.value = ScrollerViewByOffset(0, dy)
        }, runnableTaskHelper)
    }

    /**
     * Puts the cursor in the page's first field once the page has slid in (portrait only).
     */
    fun requestEditFocusAndOpenKeyboardWhenOpen(editText: EditText?) {
        if (editText == null || isLandscape) return
        // The delay is the uc_transitAnimTime integer resource, read as milliseconds.
        postDelayed(resources.getInteger(com.ixriza.sdk.user.base.R.integer.uc_transitAnimTime).toLong(), { openInput(editText) }, runnableTaskHelper)
    }
}
