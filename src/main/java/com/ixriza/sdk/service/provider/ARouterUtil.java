/*
 * Finds other modules' services through ARouter. The class form maps the service type to a path
 * through SdkRouteGroups; the path form then builds the route and navigates to it.
 */
package com.ixriza.sdk.service.provider;

import com.alibaba.android.arouter.launcher.ARouter;
import com.ixriza.sdk.core.route.SdkRouteGroups;

/**
 * 通过路由查找其他模块提供的服务；模块未集成时返回 null
 */
public class ARouterUtil {

    @SuppressWarnings("unchecked")
    public static <T> T navigation(Class<T> service) {
        String path = SdkRouteGroups.pathOf(service);
        // An unmapped type gives null without calling ARouter. The cast is unchecked, so a path
        // bound to another type fails only where the caller uses the result.
        return path == null ? null : (T) navigation(path);
    }

    public static Object navigation(String path) {
        return ARouter.getInstance().build(path).navigation();
    }
}
