/*
 * Single-method interface for reading an ad ID from an attribution partner.
 */
package com.ixriza.sdk.report.base;

/**
 * 归因渠道（partner）提供的设备标识
 */
public interface IReportChannelDeviceInfoInstance {
    String getAdid();
}
