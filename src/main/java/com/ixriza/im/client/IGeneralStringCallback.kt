/*
 * Receives a string result or an error code; Stub is an abstract base for callers to subclass.
 */
package com.ixriza.im.client

/** A string result callback, in the form of an AIDL interface with its Stub. */
interface IGeneralStringCallback {
    fun onSuccess(value: String?)
    fun onFailure(errorCode: Int)

    abstract class Stub : IGeneralStringCallback
}
