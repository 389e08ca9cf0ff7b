/*
 * Decides whether a new map task may run while another one is running. Identical or null tasks
 * never conflict, and an UpgradeMapFilesTask conflicts with every task. Otherwise only tasks that
 * share a task id are compared. For those, the running task conflicts if isConflictTask accepts
 * its type, if it reports isRunningConflictTask, or if the two task types differ.
 */
package com.velrerix.umap.task;

import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.task.upgrade.UpgradeMapFilesTask;

public class TaskUtils {

    /**
     * 判断正在运行的任务与新任务是否冲突。
     */
    public static boolean isMapTaskConflict(IRealRunTask iuMapTaskRunning, IRealRunTask iuMapTask) {
        // 允许相同任务运行。
        if (iuMapTaskRunning == iuMapTask) {
            // The same instance never conflicts with itself, and this also covers the case where
            // both arguments are null.
            return false;
        }
        if (iuMapTaskRunning == null || iuMapTask == null) {
            return false;
        }

        // 升级地图任务与任何任务都冲突
        if (iuMapTaskRunning instanceof UpgradeMapFilesTask || iuMapTask instanceof UpgradeMapFilesTask) {
            return true;
        }

        String iuMapTaskRunningId = iuMapTaskRunning.getTaskId();
        String iuMapTaskId = iuMapTask.getTaskId();
        // taskId 不相同，直接返回不冲突
        if (iuMapTaskRunningId == null || !iuMapTaskRunningId.equals(iuMapTaskId)) {
            // A null running id never conflicts, even when the running task is a write or delete.
            return false;
        }
        int runningTaskType = iuMapTaskRunning.getTaskType();
        if (isConflictTask(runningTaskType)) {
            LogUtils.d("UMapManager", "running task isConflictTask: taskType: " + runningTaskType + "; runningTaskId: " + iuMapTaskRunningId);
            return true;
        }
        if (iuMapTaskRunning.isRunningConflictTask()) {
            LogUtils.d("UMapManager", "running task isConflictTask(isRunningConflictTask): taskType: " + runningTaskType + "; runningTaskId: " + iuMapTaskRunningId);
            return true;
        }

        int taskType = iuMapTask.getTaskType();
        // 任务类型不同则冲突
        if (runningTaskType != taskType || (UMapConst.TASK_READ == runningTaskType && taskType != UMapConst.TASK_READ)) {
            LogUtils.d("UMapManager", "running task isConflictTask): task_type not equal, taskType: " + runningTaskType + "; runningTaskId: " + iuMapTaskRunningId + ";taskType2 : " + taskType);
            return true;
        }

        return false;
    }

    /**
     * 正在运行时与同 taskId 的任务冲突的任务类型
     */
    public static boolean isConflictTask(int taskType) {
        // Only the running task's type reaches this check, so a new write that meets a running
        // read is caught later by the type comparison, not here.
        switch (taskType) {
            case UMapConst.TASK_WRITE:
            case UMapConst.TASK_DOWNLOAD:
            case UMapConst.TASK_UPLOAD:
            case UMapConst.TASK_DELETE:
            case UMapConst.TASK_UPGRADE:
            case UMapConst.TASK_USE_MAP:
            case UMapConst.TASK_SWITCH_PALLET:
            case UMapConst.TASK_RELOCATON: {
                return true;
            }
            default:
                return false;
        }
    }


}
