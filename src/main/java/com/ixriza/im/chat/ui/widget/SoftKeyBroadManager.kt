package com.ixriza.im.chat.ui.widget

import android.view.View

/** Follows the keyboard for the view that sits over it. */
class SoftKeyBroadManager(val view: View?)
