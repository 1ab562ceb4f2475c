/*
 * Looks repositories up by route through ARouterUtil; RepositoryLazy makes that lookup once, on
 * the first read of value.
 */
package com.ixriza.im.entry

import com.ixriza.sdk.service.provider.ARouterUtil

/** Finds the chat's repositories by their route ("/im/ui/..."). */
object RepositoryProvider {
    @JvmStatic
    fun getRepository(path: String): Any? = ARouterUtil.navigation(path)
}

/** A repository looked up by route on first use; null when the route gives none of that type. */
class RepositoryLazy<T>(path: String, type: Class<T>) {
    /**
     * A null or wrongly typed result is kept as null, and the route is not asked again.
     */
    val value: T? by lazy { RepositoryProvider.getRepository(path)?.let { if (type.isInstance(it)) type.cast(it) else null } }
}
