/*
 * Builds the router's route table by hand. register adds one provider route group for each SDK and
 * IM service, and each group call also records which service interfaces map to that path. The
 * shared static SERVICE_PATHS map is then read by pathOf, so a lookup by interface can find its
 * route path. register must run after the router is initialized and before any lookup by
 * interface.
 */
package com.ixriza.sdk.core.route;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.launcher.ARouter;
import com.ixriza.im.chat.friend.FriendRepository;
import com.ixriza.im.chat.group.GroupRepository;
import com.ixriza.im.chat.repository.BasicRepository;
import com.ixriza.im.chat.repository.MessageRepository;
import com.ixriza.im.chat.repository.TranslationRepositoryImpl;
import com.ixriza.im.chat.service.BasicService;
import com.ixriza.im.chat.service.ConfigService;
import com.ixriza.im.chat.service.ConnectionService;
import com.ixriza.im.chat.service.auth.ImAuthService;
import com.ixriza.im.chat.service.conversations.ConversationService;
import com.ixriza.im.chat.service.messages.AudioMessageService;
import com.ixriza.im.chat.service.messages.MessagesService;
import com.ixriza.sdk.core.CoreModuleService;
import com.ixriza.sdk.report.ctk.CtkModuleService;
import com.ixriza.sdk.service.provider.SocialActionProviderService;
import com.ixriza.sdk.social.SocialActionProvider;
import com.ixriza.sdk.service.provider.AccountProviderService;
import com.ixriza.sdk.service.provider.EntryProviderService;
import com.ixriza.sdk.user.base.PassportManager;
import com.ixriza.sdk.user.base.UserModuleService;
import com.ixriza.sdk.user.ui.UserEntryProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SDK 各模块的路由表。没有构建插件生成路由表，由此在 ARouter 初始化后注册；
 * 按服务接口查找（ARouterUtil.navigation(Class)）时由 pathOf 给出路径。
 */
public final class SdkRouteGroups {
    /**
     * Interface-to-path index that is filled as a side effect of group; if the same interface is
     * registered twice, the later path overwrites the earlier one.
     */
    private static final Map<Class<?>, String> SERVICE_PATHS = new ConcurrentHashMap<>();

    private SdkRouteGroups() {
    }

    public static void register(ARouter router) {
        router.addRouteGroup(group(CoreModuleService.ROUTER_PATH, CoreModuleService.class));
        router.addRouteGroup(group(CtkModuleService.ROUTER_PATH, CtkModuleService.class));
        router.addRouteGroup(group(SocialActionProvider.ROUTER_PATH, SocialActionProvider.class, SocialActionProviderService.class));
        // The IM services use their own class as the lookup interface, so they are resolved by
        // their concrete type.
        router.addRouteGroup(group("/im/service/connection", ConnectionService.class, ConnectionService.class));
        router.addRouteGroup(group("/im/service/config", ConfigService.class, ConfigService.class));
        router.addRouteGroup(group("/im/service/basic", BasicService.class, BasicService.class));
        router.addRouteGroup(group("/im/service/auth", ImAuthService.class, ImAuthService.class));
        router.addRouteGroup(group("/im/service/conversation", ConversationService.class, ConversationService.class));
        router.addRouteGroup(group("/im/service/messages", MessagesService.class, MessagesService.class));
        router.addRouteGroup(group("/im/service/audio", AudioMessageService.class, AudioMessageService.class));
        // These repository routes pass no service interfaces, so they are reachable by path but
        // never through pathOf.
        router.addRouteGroup(group("/im/ui/basic", BasicRepository.class));
        router.addRouteGroup(group("/im/ui/message", MessageRepository.class));
        router.addRouteGroup(group("/im/ui/translation", TranslationRepositoryImpl.class));
        router.addRouteGroup(group("/im/ui/group", GroupRepository.class));
        router.addRouteGroup(group("/im/ui/friends", FriendRepository.class));
        router.addRouteGroup(group(UserModuleService.ROUTER_PATH, UserModuleService.class));
        // Here the destination, PassportManager, differs from the lookup interface,
        // AccountProviderService, so a lookup by that interface lands on the account route.
        router.addRouteGroup(group("/user/account", PassportManager.class, AccountProviderService.class));
        router.addRouteGroup(group(UserEntryProvider.ROUTER_PATH, UserEntryProvider.class, EntryProviderService.class));
    }

    /**
     * 一个路由组，路径的第一段为组名；services 为可按类型查找到它的服务接口
     */
    private static IRouteGroup group(final String path, final Class<?> destination, Class<?>... services) {
        for (Class<?> service : services) {
            SERVICE_PATHS.put(service, path);
        }
        // The group name is the first path segment: for "/im/service/auth", indexOf('/', 1) is 3,
        // which gives "im". The path must start with a slash and have at least two segments;
        // otherwise indexOf returns -1 and substring throws.
        final String groupName = path.substring(1, path.indexOf('/', 1));
        // Each group puts a single PROVIDER route into the atlas when the router loads the group,
        // passing null parameter types, priority -1 and extra Integer.MIN_VALUE.
        return atlas -> atlas.put(path, RouteMeta.build(RouteType.PROVIDER, destination, path, groupName, null, -1, Integer.MIN_VALUE));
    }

    /**
     * Returns null for any interface that was never passed to group, which includes every
     * interface before register has run.
     */
    public static String pathOf(Class<?> service) {
        return SERVICE_PATHS.get(service);
    }
}
