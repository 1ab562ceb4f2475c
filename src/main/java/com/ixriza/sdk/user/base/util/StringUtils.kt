/*
 * Maps null to an empty string and returns any other value, empty or not, unchanged.
 */
package com.ixriza.sdk.user.base.util

fun convertNullToEmpty(value: String?): String = value ?: ""
