/*
 * Holds the outcome of a friend search: either an error text or the list of players found.
 */
package com.ixriza.im.chat.net.api.result

import com.google.gson.reflect.TypeToken

/** The players a search found, or the text of why it failed. */
class FriendSearchResult(val errMsg: String?, val resultList: List<FriendSearchResultItem>?) {
    /** A player found; [gameUid] is the player's game id, which the chat knows the player by. */
    class FriendSearchResultItem {
        val name = ""
        val gameUid: String? = null
        val portrait: String? = null
    }

    companion object {
        /**
         * Gson needs this type token to parse a JSON array into List<FriendSearchResultItem>,
         * because the element type is erased at runtime.
         */
        val ITEMS = object : TypeToken<List<FriendSearchResultItem>>() {}.type
    }
}
