/*
 * Mirrors the JSON of the config API, which Gson fills in. Fields missing from the answer keep
 * their defaults of 0 or null.
 */
package com.ixriza.im.chat.net.api.result

/** The app's chat config; switches are 1 for on. Times are in seconds. */
class ConfigResult {
    var pushType = 0
    var pushContentType = 0
    var pushPage = 0
    var chatConfig: ChatConfig? = null
    var userSetting: UserSetting? = null
    var vipSettingView = 0
    var reportInterval = 0L
    var delUserTime = 0L
    var delConvTime = 0L
    var latestMsgTime = 0L
    /** The version of the chat's resources (texts, theme bubbles); a newer one is downloaded from [resourceUrl]. */
    var resourceTime = 0L
    /** The zip of the chat's resources. */
    var resourceUrl: String? = null
    var blacklist = 0
    var messageReport = 0
    var privateMessageCount = 0
    var groupMessageCount = 0
    var groupMsgKeepTime = 0L
    var messageKeepTime = 0L
    /**
     * SwitchManager reads any value other than 1 as off.
     */
    var imSwitch = 0
    var settingItemView: SettingItemView? = null

    /** Which chats the user may send to. */
    class ChatConfig {
        var privateChat = 0
        /**
         * ImChatConfig treats a groupChat of 0 as groups closed; any other value, or no ChatConfig
         * at all, leaves them open.
         */
        var groupChat = 0
        var channelChat = 0
    }

    class UserSetting {
        /**
         * UserSettingManager turns auto translation on only for 1.
         */
        var autoTranslation = 0
    }

    class SettingItemView {
        var langChannel = 0
        var allianceRecruit = 0
        var push = 0
    }
}
