/*
 * An immutable pair: whether the query succeeded, and the flag the server returned, which is 0 on
 * failure or when absent.
 */
package com.ixriza.ctk.model;

/**
 * 广告策略查询结果
 */
public class AdvertisingStrategyModel {
    private final boolean success;
    private final int flag;

    public AdvertisingStrategyModel(boolean success, int flag) {
        this.success = success;
        this.flag = flag;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getFlag() {
        return flag;
    }
}
