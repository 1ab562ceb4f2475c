/*
 * The Context counterpart of Fragment.getStringById; it returns the string resource for id.
 */
package com.ixriza.sdk.user.base.util

import android.content.Context

fun Context.getStringById(id: Int): String = getString(id)
