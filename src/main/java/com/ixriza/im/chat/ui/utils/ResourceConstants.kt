/*
 * Holds the drawable ids the chat screens use. Java callers get bubbleRcv and bubbleSend as fields
 * and the others through getters or generated accessors.
 */
package com.ixriza.im.chat.ui.utils

import com.ixriza.chat.R
import com.ixriza.im.util.UIUtils

/** The chat's art. -1 (or 0) means none: the layout's own look stays. */
object ResourceConstants {
    val defaultSingleAvatar = R.drawable.sdk_im_avatar_default
    val defaultAvatarWrapper = 0
    @JvmField
    val bubbleRcv = R.drawable.sdk_im_bubble_rcv
    @JvmField
    val bubbleSend = R.drawable.sdk_im_bubble_send
    /**
     * The left and right audio icons are the same drawable, and so are the two VIP ones.
     */
    val audioLeft = R.drawable.sdk_im_audio_icon
    val audioRight = R.drawable.sdk_im_audio_icon
    val audioLeftVip = R.drawable.sdk_im_audio_icon_vip
    val audioRightVip = R.drawable.sdk_im_audio_icon_vip
    val maskSend = -1
    val maskRcv = -1
    val emptyFriend = R.drawable.sdk_im_avatar_default
    val emptySearch = R.drawable.sdk_im_avatar_default

    fun getBubbleRcv() = bubbleRcv
    fun getBubbleSend() = bubbleSend
    fun getTranslateDivider() = -1
    fun getResultBodyBg() = R.drawable.sdk_im_rich_share_body_bg_default

    /** The width of a profile header slot in px, or -1f for the default seven columns. */
    fun getHeaderItemWidthDimen() = -1f
    /**
     * 4 dp converted to px by UIUtils, returned as a Number.
     */
    fun getHeaderItemHeightDecoration(): Number = UIUtils.dip2Px(4)
    /**
     * 0 here means the delete, unpass and add buttons keep their layout backgrounds.
     */
    fun getDelBg() = 0
    fun getUnPassBg() = 0
    fun getAddBg() = 0
}
