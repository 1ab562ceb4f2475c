package com.ixriza.im.chat.loading

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import com.ixriza.im.chat.AppScopeViewModel
import com.ixriza.im.chat.UIKit

/** The fragment's view model; its requests show the loading view the fragment hands them. */
inline fun <reified VM : ViewModel> Fragment.loadingViewModels(): Lazy<VM> = viewModels()

/** The view model shared by the activity's screens, or the application's one for an AppScopeViewModel. */
inline fun <reified VM : ViewModel> Fragment.activityLoadingViewModels(): Lazy<VM> =
    if (AppScopeViewModel::class.java.isAssignableFrom(VM::class.java)) lazy { UIKit.getAppScopeViewModel(VM::class.java) }
    else activityViewModels()
