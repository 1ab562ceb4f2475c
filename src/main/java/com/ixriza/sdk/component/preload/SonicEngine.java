/*
 * Process-wide registry of preload sessions, one per match key, handed out through a single
 * instance.
 */
package com.ixriza.sdk.component.preload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网页资源预加载：服务端配置的每个 matchKey 一个会话，版本变化时换新会话（丢弃旧缓存）
 */
public class SonicEngine {
    private static final SonicEngine INSTANCE = new SonicEngine();
    private final Map<String, SonicSession> sessions = new ConcurrentHashMap<>();

    public static SonicEngine getInstance() {
        return INSTANCE;
    }

    /**
     * synchronized so the lookup and the replacement happen together. A new version, e.g. "2"
     * after "1", replaces the session and drops its cached resources.
     */
    public synchronized SonicSession getSession(String matchKey, String version) {
        SonicSession session = sessions.get(matchKey);
        if (session == null || !session.isVersion(version)) {
            session = new SonicSession(version);
            sessions.put(matchKey, session);
        }
        return session;
    }
}
