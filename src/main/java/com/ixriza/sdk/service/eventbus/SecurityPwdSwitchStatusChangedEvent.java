package com.ixriza.sdk.service.eventbus;

/**
 * 安全密码开关状态变化
 */
public class SecurityPwdSwitchStatusChangedEvent {
}
