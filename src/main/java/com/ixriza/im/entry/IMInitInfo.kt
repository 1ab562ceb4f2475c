/*
 * Collects the game's sign-in values through a chained builder into an object with read-only
 * properties. build hands the builder to the private constructor, which copies each field once.
 * Setter calls made on the builder afterwards therefore do not change an info that was already
 * built.
 */
package com.ixriza.im.entry

/** What the chat needs from the game to sign in: app, server, player, language and SDK session. */
class IMInitInfo private constructor(builder: Builder) {
    val appId = builder.appId
    val appKey = builder.appKey
    val serverId = builder.serverId
    val gameVersion = builder.gameVersion
    val language = builder.language
    val sessionId = builder.sessionId
    val gameUid = builder.gameUid

    class Builder {
        internal var appId = ""
        internal var appKey = ""
        internal var serverId = ""
        internal var gameVersion = ""
        internal var language = ""
        internal var sessionId = ""
        internal var gameUid = ""

        /**
         * A null value is stored as an empty string, so no property of a built info is ever null.
         */
        fun setAppId(value: String?) = apply { appId = value ?: "" }
        fun setAppKey(value: String?) = apply { appKey = value ?: "" }
        fun setServerId(value: String?) = apply { serverId = value ?: "" }
        fun setGameVersion(value: String?) = apply { gameVersion = value ?: "" }
        fun setLanguage(value: String?) = apply { language = value ?: "" }
        fun setSessionId(value: String?) = apply { sessionId = value ?: "" }
        fun setGameUid(value: String?) = apply { gameUid = value ?: "" }
        fun build() = IMInitInfo(this)
    }
}
