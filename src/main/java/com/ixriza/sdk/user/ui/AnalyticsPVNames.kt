package com.ixriza.sdk.user.ui

/**
 * The page-view name of a page's AnalyticsPVName.
 */
internal fun com.ixriza.sdk.user.base.util.AnalyticsPVName.pvName(): String = pvName
