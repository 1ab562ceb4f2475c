package com.ixriza.sdk.service.eventbus;

/**
 * 安全密码验证通过
 */
public class VerifySecurityPwdSuccessEvent {
}
