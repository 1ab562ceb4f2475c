/*
 * Carries the progress of setting the security password as OperationResult's three flags, with
 * nothing added.
 */
package com.ixriza.sdk.user.base.model;

public class SecuritySetPasswordResult extends OperationResult {
    public SecuritySetPasswordResult(boolean start, boolean completed, boolean success) {
        super(start, completed, success);
    }
}
