/*
 * Lets view models show and hide a busy indicator around a request.
 */
package com.ixriza.im.chat.loading

/** What shows that a request is running. */
interface ILoadingView {
    fun showLoading()
    fun closeLoading()
}
