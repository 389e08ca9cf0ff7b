/*
 * Relocates the robot to the requested x, y and theta by starting MapService.relocate and then
 * blocking the calling thread on a monitor until the fail or done callback fires or the timeout
 * passes. run and the callbacks share the lock object and the fields it guards. The callbacks set
 * the result fields and the done flag and then notify, and run reads those fields after its wait.
 * The outcome is TIMEOUT, ERROR with the service exception handed to the code converter, or
 * SUCCESS with a Location, and only success notifies the map operate observer.
 */
package com.velrerix.umap.task.location;

import com.velrerix.coreservice.robotcontrol.message.ExtraParams;
import com.velrerix.coreservice.robotcontrol.message.map.Location;
import com.velrerix.coreservice.robotcontrol.message.map.Point;
import com.velrerix.coreservice.robotcontrol.message.map.ReLocationMsg;
import com.velrerix.coreservice.robotcontrolsdk.service.map.MapService;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.RelocationRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.utils.UMapCodeUtils;
import com.ubtrobot.async.DoneCallback;
import com.ubtrobot.async.FailCallback;

/**
 * Relocates the robot through the map service and waits for the asynchronous result.
 */

public class RelocationTask extends BaseUMapTask<RelocationRequest,
        BaseResponse<RelocationRequest, Location>> {
    private static final String TAG = "RelocationTask";
    private static final int MODE_PART_RELOCATION = 1;
    private static final int MODE_QRCODE_RELOCATION = 3;
    /**
     * Monitor guarding exception, location and both flags, which the service callbacks write on
     * another thread while run waits.
     */
    Object lock = new Object();
    CodeException exception;
    Location location;
    boolean asyncTaskSuccess;
    boolean asyncTaskDone;

    /**
     * Used both as the service call's own timeout and as the longest local wait.
     */
    private static final long RELOCATE_TIMEOUT = UMapConst.Timeout.RELOCATION;

    @Override
    public int getTaskType() {
        return UMapConst.TASK_RELOCATON;
    }

    @Override
    public BaseResponse<RelocationRequest, Location> run() {
        BaseResponse<RelocationRequest, Location> response = new BaseResponse<>();
        response.setOriginRequest(request);
        // A null request ends with ERR_PARAM before any service call is made.
        if (request == null) {
            response.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " RelocationTask run---request is numm");
            return response;
        }
        float x = request.getX();
        float y = request.getY();
        float theta = request.getTheta();
        boolean isByRemote = request.isByRemoteClient();

        long waitTime = RELOCATE_TIMEOUT;
        // Taken before the service call starts, so the elapsed time checked after the wait covers
        // the call setup as well as the wait itself.
        long startWaitTime = System.currentTimeMillis();
        LogUtils.d("UMapManager", " RelocationTask run----x: " + x + "; y: " + y + "; theta: " + theta);

        ExtraParams extraParams = new ExtraParams()
                .conflictStategy(1)
                .fixConflictTimeout(-2L)
                .ignoreConflictFail(false);
        // Cleared before each start so a result flag left by an earlier run of this instance is
        // not read as this run's.
        asyncTaskSuccess = false;
        asyncTaskDone = false;
        MapService.Companion.get().relocate(new ReLocationMsg(1, x, y, theta),
                extraParams).timeout(waitTime).fail(new FailCallback<CodeException>() {
            @Override
            public void onFail(CodeException e) {
                // Set under the lock and followed by notifyAll, so run sees the exception and the
                // done flag together once it holds the lock again.
                synchronized (lock) {
                    asyncTaskSuccess = false;
                    exception = e;
                    asyncTaskDone = true;
                    lock.notifyAll();
                }

            }
        }).done(new DoneCallback<Location>() {
            @Override
            public void onDone(Location o) {
                synchronized (lock) {
                    location = o;
                    asyncTaskSuccess = true;
                    asyncTaskDone = true;
                    lock.notifyAll();
                }
            }
        }).start();
        synchronized (lock) {
            try {
                // the result may already have arrived before this thread started waiting
                if (!asyncTaskDone) {
                    lock.wait(waitTime);
                }
            } catch (InterruptedException e) {
                // An interrupted wait ends the task with ERROR.
                LogUtils.d("UMapManager", " RelocationTask run wait InterruptedException: " + e.getMessage());
                response.setCode(UMapCode.ERROR);
                return response;
            }

            // Timeout is judged by wall-clock time since startWaitTime, before the success flag is
            // checked; e.g. with startWaitTime 1000, a wait ending at 1000 + waitTime or later
            // gives TIMEOUT.
            if (System.currentTimeMillis() - startWaitTime >= waitTime) {
                response.setCode(UMapCode.TIMEOUT);
                LogUtils.d("UMapManager", " RelocationTask run async relocate timeout");
                return response;
            } else if (!asyncTaskSuccess) {
                LogUtils.d("UMapManager", " RelocationTask run relocate fail 2222");
                // Starts from ERROR and hands the response and the stored service exception to
                // UMapCodeUtils.convertCodeByTcp.
                response.setCode(UMapCode.ERROR);
                UMapCodeUtils.convertCodeByTcp(response, exception);
                return response;
            } else {
                response.setCode(UMapCode.SUCCESS);
                // When the service reports success with a null Location, one is built from the
                // requested values, with theta passed for both angle arguments.
                if (location == null) {
                    location = new Location(new Point(x, y), theta, theta);
                }
                response.setData(location);

                // Observers receive the requested coordinates and the remote-client flag, not the
                // Location returned by the service.
                UMapManager.getInstance().getMapOperateObserver().onRelocationChanged(x, y, theta, isByRemote);
                LogUtils.d("UMapManager", " RelocationTask run relocate  success 2222");
                return response;
            }
        }
    }
}
