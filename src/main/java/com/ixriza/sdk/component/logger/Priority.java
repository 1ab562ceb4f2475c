/*
 * Two log priority levels whose ordinals (NORMAL 0, HIGH 1) give their ranking.
 */
package com.ixriza.sdk.component.logger;

/**
 * 日志优先级，声明顺序即排序：后声明的优先发送
 */
public enum Priority {
    NORMAL,
    HIGH
}
