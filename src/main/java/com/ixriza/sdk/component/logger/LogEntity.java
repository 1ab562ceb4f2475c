/*
 * Carries one log row: its id, text content, creation time and priority.
 */
package com.ixriza.sdk.component.logger;

/**
 * logdog_db 中 log 表的一行
 */
public class LogEntity {
    /**
     * Holds -1 until setId assigns a value.
     */
    private int id = -1;
    private String content;
    private String createTime;
    private Priority priority;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }
}
