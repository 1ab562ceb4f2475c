/*
 * Carries one application-wide signal between the chat screens. resetFriendSearchView posts an
 * event wrapping true, and any screen observing friendSearchViewResetLiveData receives it.
 */
package com.ixriza.im.chat.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.ixriza.im.chat.AppScopeViewModel
import com.ixriza.im.util.NoStickyLiveData

/** What the chat screens tell each other, for the whole application. */
class UIViewModel : ViewModel(), AppScopeViewModel {
    private val friendSearchViewReset = NoStickyLiveData<SingleLiveEvent<Boolean>>()

    /** The friend searches are to be cleared. */
    fun friendSearchViewResetLiveData(): LiveData<SingleLiveEvent<Boolean>> = friendSearchViewReset

    fun resetFriendSearchView() = friendSearchViewReset.postValue(SingleLiveEvent(true))

    /** An event, sent once. */
    class SingleLiveEvent<out T>(val content: T)
}
