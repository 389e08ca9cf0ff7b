/*
 * Stand-in for the robot control service's ExtraParams: how a robot call settles a conflict with
 * another running call. Chained setters only.
 */
package com.velrerix.coreservice.robotcontrol.message;

public class ExtraParams {
    private int conflictStrategy;
    private long fixConflictTimeout;
    private boolean ignoreConflictFail;

    public ExtraParams conflictStategy(int conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
        return this;
    }

    public ExtraParams fixConflictTimeout(long fixConflictTimeout) {
        this.fixConflictTimeout = fixConflictTimeout;
        return this;
    }

    public ExtraParams ignoreConflictFail(boolean ignoreConflictFail) {
        this.ignoreConflictFail = ignoreConflictFail;
        return this;
    }
}
