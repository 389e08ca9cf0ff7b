/*
 * Stand-in for the robot SDK's async library: the failure callback of a robot call.
 */
package com.ubtrobot.async;

public interface FailCallback<F> {
    void onFail(F error);
}
