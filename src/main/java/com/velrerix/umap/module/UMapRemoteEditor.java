/*
 * Sends four map operations through a remote-client path and rejects all the others: delete,
 * rename, use map and relocation. Each supported call builds or takes a request and sets
 * setByRemoteClient(true) on it. It then wraps the request in a UMapRemoteEditorTask, whose editor
 * type picks the action, and wraps that task with the callback in a RunTask. It starts the RunTask
 * with execute() and returns it. The convenience overloads build the request with a fixed timeout
 * and UMapConst.RETRY_TIMES, while the overloads that take a request keep the caller's settings
 * and only force the remote flag. Rejected operations report a CodeException with UMapCode.ERROR
 * to the callback, if there is one, return null and start no work.
 */
package com.velrerix.umap.module;

import com.velrerix.coreservice.robotcontrol.message.map.Location;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.callback.IUMapCallback;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.request.ModifyMapNameRequest;
import com.velrerix.umap.request.RelocationRequest;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.RunTask;
import com.velrerix.umap.task.editor.UMapRemoteEditorTask;
import com.velrerix.umap.utils.UMapUtils;

import java.util.List;
import java.util.Map;

public class UMapRemoteEditor extends UMapEditor {
    @Override
    public RunTask writeMap(MapFileData logicMapData, IUMapCallback<BaseResponse> callback) {
        // Writing is rejected: the CodeException reaches the callback synchronously, before the
        // null return, and with a null callback the null return is the only sign of failure.
        if (callback != null) {
            CodeException e = new CodeException(UMapCode.ERROR, "un support writeMap by remote editor");
            callback.onFail(e);
        }
        return null;
    }

    @Override
    public RunTask writeMap(MapFileData logicMapData, int[][] mapImageData, boolean recoverMapImage, IUMapCallback<BaseResponse> callback) {
        // Same rejection as the simpler overload; mapImageData and recoverMapImage are ignored.
        if (callback != null) {
            CodeException e = new CodeException(UMapCode.ERROR, "un support writeMap by remote editor");
            callback.onFail(e);
        }
        return null;
    }

    @Override
    public RunTask deleteMap(String mapId, IUMapCallback<BaseResponse> callback) {
        // The map id goes in unchecked; the DELETE timeout and the shared retry count are fixed
        // here, and setByRemoteClient(true) sends the request down the remote path.
        BaseRequest request = new BaseRequest.Builder()
                .setMapId(mapId)
                .setTimeout(UMapConst.Timeout.DELETE)
                .setRetryTimes(UMapConst.RETRY_TIMES)
                .setByRemoteClient(true)
                .build();

        LogUtils.d("UMapManager", "UMapRemoteEditor deleteMap mapId: "+mapId);
        UMapRemoteEditorTask<BaseRequest> task = new UMapRemoteEditorTask<>();
        task.setRequest(request);
        // Editor type DELETE_MAP selects delete in the task. newDeleteMapTask uses the same value.
        task.setEditorType(UMapConst.EditorType.DELETE_MAP);

        // The RunTask binds the task to the callback; execute() starts it here, so the caller gets
        // back a handle that has already been started rather than one it must start.
        RunTask runTask = new RunTask<>(task, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask upgradeMap(String mapId, boolean autoUploadToRobot, boolean autoFixIds, IUMapCallback<BaseResponse> callback) {
        // Upgrades are not offered remotely; mapId, autoUploadToRobot and autoFixIds are ignored
        // and no task is created.
        if (callback != null) {
            CodeException e = new CodeException(UMapCode.ERROR, "un support upgradeMap by remote editor");
            callback.onFail(e);
        }
        return null;
    }

    @Override
    public RunTask upgradeAllMaps(List<String> mapIds, IUMapCallback<BaseResponse> callback) {
        if (callback != null) {
            CodeException e = new CodeException(UMapCode.ERROR, "un support upgradeAllMaps by remote editor");
            callback.onFail(e);
        }
        return null;
    }

    @Override
    public Map<String, RunTask> concurrentUpgradeAllMaps(List<String> mapIds, IUMapCallback<BaseResponse> callback) {
        // Returns null rather than an empty map, so callers must null-check the result before
        // iterating it.
        if (callback != null) {
            CodeException e = new CodeException(UMapCode.ERROR, "un support concurrentUpgradeAllMaps by remote editor");
            callback.onFail(e);
        }
        return null;
    }

    @Override
    public RunTask switchPalletSize(String mapId, int palletSize, IUMapCallback<BaseResponse> callback) {
        // Pallet size changes are rejected the same way; palletSize is neither checked nor stored.
        if (callback != null) {
            CodeException e = new CodeException(UMapCode.ERROR, "un support switchPalletSize by remote editor");
            callback.onFail(e);
        }
        return null;
    }

    @Override
    public RunTask switchAllMapPalletSize(List<String> mapIds, int palletSize, IUMapCallback<BaseResponse> callback) {
        if (callback != null) {
            CodeException e = new CodeException(UMapCode.ERROR, "un support switchAllMapPalletSize by remote editor");
            callback.onFail(e);
        }
        return null;
    }

    @Override
    public Map<String, RunTask> concurrentSwitchAllMapPalletSize(List<String> mapIds, int palletSize, IUMapCallback<BaseResponse> callback) {
        if (callback != null) {
            CodeException e = new CodeException(UMapCode.ERROR, "un support concurrentSwitchAllMapPalletSize by remote editor");
            callback.onFail(e);
        }
        return null;
    }

    @Override
    public RunTask newWriteMapTask(WriteRequest request, IUMapCallback<BaseResponse> callback) {
        // Even a prepared WriteRequest is refused here; in this editor only the useMap overload
        // accepts a WriteRequest.
        if (callback != null) {
            CodeException e = new CodeException(UMapCode.ERROR, "un support newWriteMapTask by remote editor");
            callback.onFail(e);
        }
        return null;
    }

    @Override
    public RunTask newDeleteMapTask(BaseRequest request, IUMapCallback<BaseResponse> callback) {
        // The caller's request is changed in place to force the remote path, and its timeout and
        // retry count stay as given. A null request skips this step but is still handed to the
        // task and executed.
        if (request != null) {
            request.setByRemoteClient(true);
        }

        UMapRemoteEditorTask<BaseRequest> task = new UMapRemoteEditorTask<>();
        task.setRequest(request);
        task.setEditorType(UMapConst.EditorType.DELETE_MAP);

        // Unlike UMapRemoteReader.newReadMapTask and UMapUploader.newUploadMapToRobotTask, this
        // method starts the task itself, so the caller receives a RunTask that has already been
        // started.
        RunTask runTask = new RunTask<>(task, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask modifyMapName(String mapId, String newMapName, IUMapCallback<BaseResponse<? extends BaseRequest, String>> callback) {
        // Rename reuses the WRITE timeout. newMapName is passed through without any check for
        // empty or duplicate names.
        ModifyMapNameRequest request = new ModifyMapNameRequest.Builder()
                .setMapId(mapId)
                .setNewMapName(newMapName)
                .setTimeout(UMapConst.Timeout.WRITE)
                .setRetryTimes(UMapConst.RETRY_TIMES)
                .setByRemoteClient(true)
                .build();

        LogUtils.d("UMapManager", "UMapRemoteEditor modifyMapName mapId: "+mapId+"; newMapName: "+newMapName);
        UMapRemoteEditorTask<ModifyMapNameRequest> task = new UMapRemoteEditorTask<>();
        task.setRequest(request);
        // Editor type MODIFY_MAP_NAME selects rename. Both modifyMapName overloads must keep the same value.
        task.setEditorType(UMapConst.EditorType.MODIFY_MAP_NAME);

        RunTask runTask = new RunTask<>(task, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask modifyMapName(ModifyMapNameRequest request, IUMapCallback<BaseResponse<? extends BaseRequest, String>> callback) {
        // As in newDeleteMapTask, the flag is forced in place on the caller's request, and a null
        // request still runs.
        if (request != null) {
            request.setByRemoteClient(true);
        }

        UMapRemoteEditorTask<ModifyMapNameRequest> task = new UMapRemoteEditorTask<>();
        task.setRequest(request);
        task.setEditorType(UMapConst.EditorType.MODIFY_MAP_NAME);

        RunTask runTask = new RunTask<>(task, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask useMap(String mapId, IUMapCallback<BaseResponse> callback) {
        // Selecting a map takes its total timeout from UMapUtils.getSetMapTotalTimeout() instead
        // of a fixed constant; the request carries only the map id.
        WriteRequest request = new WriteRequest.Builder()
                .setMapId(mapId)
                .setTimeout(UMapUtils.getSetMapTotalTimeout())
                .setRetryTimes(UMapConst.RETRY_TIMES)
                .setByRemoteClient(true)
                .build();

        LogUtils.d("UMapManager", "UMapRemoteEditor useMap: "+mapId);
        UMapRemoteEditorTask<WriteRequest> task = new UMapRemoteEditorTask<>();
        task.setRequest(request);
        // Editor type USE_MAP selects use-map. Both useMap overloads must keep the same value.
        task.setEditorType(UMapConst.EditorType.USE_MAP);

        RunTask runTask = new RunTask<>(task, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask useMap(WriteRequest request, IUMapCallback<BaseResponse> callback) {
        if (request != null) {
            request.setByRemoteClient(true);
        }

        UMapRemoteEditorTask<WriteRequest> task = new UMapRemoteEditorTask<>();
        task.setRequest(request);
        task.setEditorType(UMapConst.EditorType.USE_MAP);

        RunTask runTask = new RunTask<>(task, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask relocation(float x, float y, float theta, IUMapCallback<BaseResponse<RelocationRequest, Location>> callback) {
        // Relocation needs no map id: the request carries the pose x, y and theta exactly as
        // given, with no range check here.
        RelocationRequest request = new RelocationRequest.Builder()
                .setTimeout(UMapConst.Timeout.RELOCATION)
                .setRetryTimes(UMapConst.RETRY_TIMES)
                .setByRemoteClient(true)
                .setX(x)
                .setY(y)
                .setTheta(theta)
                .build();

        // The task is typed on BaseRequest although it holds a RelocationRequest; the
        // RelocationRequest and Location result types come from the callback's signature.
        UMapRemoteEditorTask<BaseRequest> task = new UMapRemoteEditorTask<>();
        task.setRequest(request);
        // Editor type RELOCATION selects relocation. newRelocationTask must keep the same value.
        task.setEditorType(UMapConst.EditorType.RELOCATION);

        RunTask runTask = new RunTask<>(task, callback);
        runTask.execute();
        return runTask;
    }

    @Override
    public RunTask newRelocationTask(RelocationRequest request, IUMapCallback<BaseResponse<RelocationRequest, Location>> callback) {
        // Same in-place flag forcing as the other request-taking overloads.
        if (request != null) {
            request.setByRemoteClient(true);
        }

        UMapRemoteEditorTask<BaseRequest> task = new UMapRemoteEditorTask<>();
        task.setRequest(request);
        task.setEditorType(UMapConst.EditorType.RELOCATION);

        RunTask runTask = new RunTask<>(task, callback);
        runTask.execute();
        return runTask;
    }
}
