/*
 * Turns the chat screens' user actions into named usage events. Each public method picks a fixed
 * event name and packs its arguments into key-value pairs. The private report helper turns those
 * pairs into a map and passes it to DataReport. No state is kept, so the methods can be called in
 * any order and from any screen.
 */
package com.ixriza.im.chat.report

import androidx.lifecycle.ViewModel
import com.ixriza.im.chat.datareport.DataReport
import com.ixriza.im.client.model.ConversationInfo

/** The chat screens' usage reports; the source is the screen, the action what the user did there. */
class DataReportViewModel : ViewModel() {
    fun reportBlackListSetting(action: String, uid: String) = report("blacklist", "action" to action, "uid" to uid)

    fun reportSwitchLanguageChannel(action: String, channel: String) = report("languagechannel", "action" to action, "channel" to channel)

    fun reportMesManage(uid: String, action: String) = report("messagemanage", "action" to action, "uid" to uid)

    fun reportTranslation(messageUids: List<String>, isAuto: Boolean) = report("translation", "uids" to messageUids, "auto" to isAuto)

    fun reportToOriginal(uid: String, isAuto: Boolean) = report("tooriginal", "uid" to uid, "auto" to isAuto)

    fun reportFriendPage(action: String) = report("friendpage", "action" to action)

    fun reportDelFriend(source: String, uid: String) = report("delfriend", "source" to source, "uid" to uid)

    fun reportSearchFriend(action: String) = report("searchfriend", "action" to action)

    /**
     * target defaults to empty, so a call that names only the action still sends a "target" key,
     * with the value "".
     */
    fun reportPersonalBoard(target: String = "", action: String) = report("personalboard", "action" to action, "target" to target)

    fun reportGroupBoard(target: String = "", action: String) = report("groupboard", "action" to action, "target" to target)

    fun reportQuitGroup(source: String, action: String, target: String) =
        report("quitgroup", "source" to source, "action" to action, "target" to target)

    /**
     * The target sent is the target of the info's conversation, not anything else from the info.
     */
    fun reportDelChannel(info: ConversationInfo, source: String) = report("delchannel", "source" to source, "target" to info.conversation.target)

    fun reportDisturbSetting(info: ConversationInfo, source: String, on: Boolean) =
        report("disturb", "source" to source, "target" to info.conversation.target, "on" to on)

    fun reportTopSetting(info: ConversationInfo, source: String, on: Boolean) =
        report("top", "source" to source, "target" to info.conversation.target, "on" to on)

    /**
     * mapOf keeps the pairs in the order given; a repeated key keeps only its last value, and null
     * values are passed on as they are.
     */
    private fun report(event: String, vararg params: Pair<String, Any?>) = DataReport.report(event, mapOf(*params))
}
