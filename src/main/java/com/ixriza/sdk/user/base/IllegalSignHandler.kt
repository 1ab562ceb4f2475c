/*
 * Shows a TipDialog that cannot be cancelled, with the sign-rejection message, and runs onConfirm
 * when its OK button is tapped.
 */
package com.ixriza.sdk.user.base

import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.user.base.widget.TipDialog

/**
 * 服务端拒绝了请求签名：提示后由 onConfirm 重新加载游戏
 */
class IllegalSignHandler {
    fun showDialog(activity: FragmentActivity, onConfirm: () -> Unit) {
        TipDialog.Builder(activity)
            .setMessage(activity.getString(R.string.sdk_illegal_sign_message))
            .setPositiveButton(R.string.sdk_ok_button) { onConfirm() }
            .setCancelable(false)
            .show()
    }
}
