/*
 * Shows and hides a loading view by posting each call to the main thread through
 * CommonUtil.postInMain, so code running on a worker thread can drive the view.
 */
package com.ixriza.im.chat.viewmodels

import androidx.lifecycle.ViewModel
import com.ixriza.im.chat.loading.ILoadingView
import com.ixriza.im.util.CommonUtil

/** A view model whose requests show a loading view, on the main thread. */
open class BaseLoadingViewModel : ViewModel() {
    fun showLoading(loadingView: ILoadingView) = CommonUtil.postInMain(this, Runnable { loadingView.showLoading() })

    fun closeLoading(loadingView: ILoadingView) = CommonUtil.postInMain(this, Runnable { loadingView.closeLoading() })

    public override fun onCleared() {
        super.onCleared()
    }
}
