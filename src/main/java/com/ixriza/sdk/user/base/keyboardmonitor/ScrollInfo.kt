package com.ixriza.sdk.user.base.keyboardmonitor

import android.view.View
import android.widget.EditText

/**
 * 一个输入框获得焦点、键盘打开时要滚动的视图，以及键盘打开时要保持可见的最后一个视图
 */
data class ScrollInfo(val currentView: EditText, var scrollView: View, val lastVisibleViewOpenedKeyboard: View)
