/*
 * Plain data for the game assistant: how its entry looks and, for each conversation, the text
 * shown and the params sent back.
 */
package com.ixriza.im.chat.gameassistant

/** How the game assistant shows in the chat; a click on it answers the game under [callback]. */
class GameAssistantConfig(val icon: String, val label: String, val callback: Int)

/** One conversation of the game assistant, as the game gives it; [params] go back to the game on a click. */
class GameAssistantInfo {
    /**
     * The fields start empty, so an unset field reads as an empty string.
     */
    var id = ""
    var title = ""
    var content = ""
    var params = ""
}
