/*
 * Carries the progress of closing the security password by email as OperationResult's three flags,
 * unchanged.
 */
package com.ixriza.sdk.user.base.model;

public class SecurityClosePasswordByEmailResult extends OperationResult {
    public SecurityClosePasswordByEmailResult(boolean start, boolean completed, boolean success) {
        super(start, completed, success);
    }
}
