/*
 * Carries the answer of the IM sign-in: a user id and a token, both empty until set.
 */
package com.ixriza.im.chat.net.api.result

class ImAuthResult {
    var userId = ""
    var token = ""
}
