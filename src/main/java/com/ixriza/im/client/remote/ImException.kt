/*
 * Wraps a failed IM request as an exception whose string code can be read as an integer, and
 * builds Gson JSON objects from key-value pairs.
 */
package com.ixriza.im.client.remote

import com.google.gson.Gson
import com.google.gson.JsonObject

/** A failed IM request: a code from the server, or [NETWORK] when the server was not reached. */
class ImException(val code: String, message: String?, val fromServer: Boolean) : Exception(message) {
    /**
     * A code that is not a whole number gives UNKNOWN (-2); NETWORK parses to -1.
     */
    val errorCode: Int
        get() = code.toIntOrNull() ?: UNKNOWN

    companion object {
        const val NETWORK = "-1"
        const val UNKNOWN = -2

        /** The error code to report for any failure. */
        @JvmStatic
        fun codeOf(e: Throwable) = (e as? ImException)?.errorCode ?: UNKNOWN
    }
}

private val GSON = Gson()

fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = GSON.toJsonTree(mapOf(*pairs)).asJsonObject
