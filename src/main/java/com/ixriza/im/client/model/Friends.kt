/*
 * Friend-request models. status and readStatus store the enums' integer codes, and a new request
 * starts as sent and unread.
 */
package com.ixriza.im.client.model

/** A friend request between the user and [target], the other side. */
class FriendRequest {
    var target = ""
    var status = FriendRequestStatus.STATUS_SENT.code
    var readStatus = UnreadStatus.UNREAD.code
}

enum class FriendRequestStatus(val code: Int) { STATUS_SENT(0), STATUS_ACCEPTED(1) }

enum class UnreadStatus(val code: Int) { UNREAD(0), READ(1) }

class HandleFriendRequestResult(val isSuccess: Boolean, val uid: String)
