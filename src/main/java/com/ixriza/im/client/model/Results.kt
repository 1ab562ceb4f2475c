package com.ixriza.im.client.model

open class GeneralResult {
    var success = false
    var errorCode = 0
}

class GeneralStringResult : GeneralResult() {
    var result: String? = null
}

class GenericListResult<T> : GeneralResult() {
    var result: List<T?>? = null
}
