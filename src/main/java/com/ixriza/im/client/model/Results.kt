/*
 * A base result with a success flag and an error code, plus a list form.
 */
package com.ixriza.im.client.model

open class GeneralResult {
    var success = false
    var errorCode = 0
    val isSuccess
        get() = success
}

class GenericListResult<T> : GeneralResult() {
    var result: List<T?>? = null
}
