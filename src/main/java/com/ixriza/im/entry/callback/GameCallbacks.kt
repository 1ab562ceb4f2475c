/*
 * Declares two single-method callbacks the game implements; as fun interfaces, Kotlin callers can
 * pass a lambda for either.
 */
package com.ixriza.im.entry.callback

import org.json.JSONObject

/** Told of each message the user sends, as the game sees it. */
fun interface OnSendMessageCallback {
    fun onSendMessage(message: JSONObject)
}

/** Told when the player clicks a game assistant entry: {"callback": id, "params": the entry's params}. */
fun interface OnGameAssistantClickCallback {
    fun onClick(data: JSONObject)
}
