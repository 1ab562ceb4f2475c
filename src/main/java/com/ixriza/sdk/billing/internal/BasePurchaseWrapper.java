/*
 * Wraps one store purchase of type T, so shared billing code can read its order number, receipt,
 * product and channel without knowing the store's type. Subclasses supply those store fields, and
 * the PayInfo may be filled in later, as ValidateFlow does.
 */
package com.ixriza.sdk.billing.internal;

import com.ixriza.sdk.billing.model.PayInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一笔渠道订单（可为空）与它的游戏订单 PayInfo（始终非 null，没有时为 PayInfo.empty()）
 */
public abstract class BasePurchaseWrapper<T> {
    protected final T purchase;
    /**
     * Never null. Because PayInfo is a data class, ValidateFlow can find a wrapper with no PayInfo
     * of its own by comparing it with PayInfo.empty().
     */
    private PayInfo payInfo = PayInfo.empty();
    /**
     * 0 until it is set. ConsumeFlow acknowledges a 1 as a subscription and consumes any other
     * value as a product.
     */
    private int productType;

    public BasePurchaseWrapper(T purchase) {
        this.purchase = purchase;
    }

    public T getPurchase() {
        return purchase;
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    public void setPayInfo(PayInfo payInfo) {
        this.payInfo = payInfo == null ? PayInfo.empty() : payInfo;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public List<String> getProductIds() {
        // A new one-element list on each call, so callers may change it freely.
        List<String> productIds = new ArrayList<>(1);
        productIds.add(getProductId());
        return productIds;
    }

    public abstract String getGameOrderSn();

    public abstract String getReceiptData();

    public abstract String getOrderId();

    public abstract String getProductId();

    public abstract int getPayChannel();

    public abstract boolean shouldCache();

    public abstract String getSignature();

    public abstract boolean isRewardOrder();
}
