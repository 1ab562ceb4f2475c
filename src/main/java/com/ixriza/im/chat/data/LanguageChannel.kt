/*
 * Plain data holders for language channels: a single channel, and the user's current channel with
 * its list of indexed, named groups.
 */
package com.ixriza.im.chat.data

/** A channel of the user's language. */
class LanguageChannel(val gid: String, val name: String)

/** The user's current channel, and the pages the channels of the language come in. */
class LanguageChannelResult(val gid: String, val name: String, val groups: List<Group>) {
    class Group(val index: Int, val name: String)
}
