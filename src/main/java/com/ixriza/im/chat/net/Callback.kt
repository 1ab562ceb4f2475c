/*
 * Defines the three outcomes ImApi reports. BaseCallback makes both kinds of failure silent for
 * callers that only handle success.
 */
package com.ixriza.im.chat.net

/** The result of a chat HTTP API: the server's data, a failure to reach it, or its error code. */
interface Callback<T> {
    fun onSuccess(result: T)
    fun onFailure(code: String, message: String?)
    fun onServerFailure(serverErrorCode: String, message: String?)
}

/** A callback that only wants the result. */
abstract class BaseCallback<T> : Callback<T> {
    override fun onFailure(code: String, message: String?) {}
    override fun onServerFailure(serverErrorCode: String, message: String?) {}
}
