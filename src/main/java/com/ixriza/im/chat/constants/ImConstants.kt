/*
 * Layout constants for the chat, here the width limits of message items in landscape.
 */
package com.ixriza.im.chat.constants

object ImConstants {
    /** Sizes of message items in landscape, as parts of the conversation's width. */
    object LandscapeConfig {
        /**
         * For a conversation 1000 px wide, an audio item is 150 to 500 px wide and other items 100
         * to 700 px.
         */
        const val IM_MESSAGE_AUDIO_ITEM_MIN_WIDTH_RATIO = 0.15f
        const val IM_MESSAGE_AUDIO_ITEM_MAX_WIDTH_RATIO = 0.5f
        const val IM_MESSAGE_ITEM_MAX_WIDTH_RATIO = 0.7f
        const val IM_MESSAGE_ITEM_MIN_WIDTH_RATIO = 0.1f
    }
}
