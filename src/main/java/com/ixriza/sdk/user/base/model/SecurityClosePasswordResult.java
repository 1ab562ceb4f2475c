/*
 * Carries the progress of closing the security password as OperationResult's three flags, with
 * nothing added.
 */
package com.ixriza.sdk.user.base.model;

public class SecurityClosePasswordResult extends OperationResult {
    public SecurityClosePasswordResult(boolean start, boolean completed, boolean success) {
        super(start, completed, success);
    }
}
