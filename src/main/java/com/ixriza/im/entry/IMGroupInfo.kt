/*
 * Holds a group's details, every field defaulting to empty text or zero.
 */
package com.ixriza.im.entry

class IMGroupInfo(
    val groupId: String = "",
    val name: String = "",
    val owner: String = "",
    val portrait: String = "",
    val memberCount: Int = 0,
    /** 1 for an alliance's group. */
    val type: Int = 0
)
