/*
 * A plain holder for a parsed share card. Every text, colour and image field starts null, and
 * status starts at 0.
 */
package com.ixriza.im.chat.ui.conversation.message.model

/**
 * A share card as the game parsed it: titles and texts (HTML), backgrounds and images (a colour
 * or a URL), and its status (1: no longer valid, shown under invalidMask).
 */
class RichMessage {
    var bizTitle: String? = null
    var bizTitleIcon: String? = null
    var bizTitleBg: String? = null
    var mainTitle: String? = null
    var bodyBg: String? = null
    var buttonText: String? = null
    var displayContent: String? = null
    var backImg: String? = null
    var foreImg: String? = null
    var status = 0
    var invalidMask: String? = null
}
