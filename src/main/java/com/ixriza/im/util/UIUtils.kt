package com.ixriza.im.util

object UIUtils {
    @JvmStatic
    fun getString(id: Int): String = CommonUtil.getApplication().getString(id)
}
