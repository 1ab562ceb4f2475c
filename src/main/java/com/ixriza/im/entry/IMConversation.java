/*
 * Holds one conversation's fixed type and target, set at construction, and the per-user state that
 * callers change through plain setters.
 */
package com.ixriza.im.entry;

/**
 * A conversation as the game sees it: type (0 single, 1 group, 2 channel) and target, with the
 * user's unread count, last activity, pin and mute state and draft.
 */
public class IMConversation {
    /**
     * Type and target have no setters, so a conversation can never be moved to another type or
     * target after it is built.
     */
    private final int type;
    private final String target;
    private int unreadCount;
    private long timestamp;
    private boolean top;
    private boolean silent;
    private String draft;

    /**
     * Everything but type and target starts at zero, false or null until a setter runs.
     */
    public IMConversation(int type, String target) {
        this.type = type;
        this.target = target;
    }

    public int getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }
}
