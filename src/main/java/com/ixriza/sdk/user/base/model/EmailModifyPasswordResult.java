/*
 * Carries the progress of an email password change as OperationResult's three flags, adding
 * nothing.
 */
package com.ixriza.sdk.user.base.model;

public class EmailModifyPasswordResult extends OperationResult {
    public EmailModifyPasswordResult(boolean start, boolean completed, boolean success) {
        super(start, completed, success);
    }
}
