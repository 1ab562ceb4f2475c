package com.ixriza.im.client.model

class UserInfo {
    var uid = ""
    var name: String? = null
    var displayName: String? = null
    var portrait: String? = null
}
