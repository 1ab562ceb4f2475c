/*
 * Looks up a service implementation by its class through ARouterUtil.
 */
package com.ixriza.im.chat.service

import com.ixriza.sdk.service.provider.ARouterUtil

object ServiceManager {
    @JvmStatic
    fun <T> getService(service: Class<T>): T? = ARouterUtil.navigation(service)
}
