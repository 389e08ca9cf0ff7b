/*
 * Stand-in for the robot SDK's async library: the success callback of a robot call.
 */
package com.ubtrobot.async;

public interface DoneCallback<D> {
    void onDone(D result);
}
