/*
 * Tells whether a group is of the alliance type; a null group is not.
 */
package com.ixriza.im.util

import com.ixriza.im.client.model.GroupInfo

object GroupUtils {
    @JvmStatic
    fun isAllianceGroup(groupInfo: GroupInfo?) = groupInfo?.type == GroupInfo.TYPE_ALLIANCE
}
