/*
 * An immutable snapshot of a user-centre request's progress, with three flags set once in the
 * constructor and only read afterwards. Subclasses add only their type, which is what lets an
 * observer tell which operation a snapshot belongs to.
 */
package com.ixriza.sdk.user.base.model;

/**
 * Progress of a user-centre request: started, finished, succeeded.
 */
public class OperationResult {
    private final boolean start;
    private final boolean completed;
    private final boolean success;

    public OperationResult(boolean start, boolean completed, boolean success) {
        this.start = start;
        this.completed = completed;
        this.success = success;
    }

    public boolean isStart() {
        return start;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isSuccess() {
        return success;
    }
}
