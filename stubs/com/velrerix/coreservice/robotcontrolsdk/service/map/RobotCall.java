/*
 * Stand-in for the robot SDK's pending call: set timeout, done and fail in any order, then start.
 * The robot stand-in answers exactly once, from another thread; an answer later than the
 * timeout fails with code 4.
 */
package com.velrerix.coreservice.robotcontrolsdk.service.map;

import com.ubtrobot.async.DoneCallback;
import com.ubtrobot.async.FailCallback;
import com.velrerix.delivery.common.exception.CodeException;

public class RobotCall<T> {

    interface Work<T> {
        T run() throws Exception;
    }

    private final Work<T> work;
    private long timeout = Long.MAX_VALUE;
    private DoneCallback<T> done;
    private FailCallback<CodeException> fail;

    RobotCall(Work<T> work) {
        this.work = work;
    }

    public RobotCall<T> timeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public RobotCall<T> done(DoneCallback<T> done) {
        this.done = done;
        return this;
    }

    public RobotCall<T> fail(FailCallback<CodeException> fail) {
        this.fail = fail;
        return this;
    }

    public void start() {
        new Thread(() -> {
            long begin = System.currentTimeMillis();
            try {
                T result = work.run();
                if (System.currentTimeMillis() - begin > timeout) {
                    throw new CodeException(4, "robot call timeout");
                }
                if (done != null) {
                    done.onDone(result);
                }
            } catch (Exception e) {
                if (fail != null) {
                    fail.onFail(e instanceof CodeException ? (CodeException) e : new CodeException(3, e.getMessage()));
                }
            }
        }, "robot-call").start();
    }
}
