/*
 * Immutable, with a single flag set in the constructor; unlike the OperationResult types, it has
 * no start or completed stage.
 */
package com.ixriza.sdk.user.base.model;

/**
 * The security password was turned on or off.
 */
public class SecurityPwdSwitchChangedResult {
    private final boolean success;

    public SecurityPwdSwitchChangedResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
