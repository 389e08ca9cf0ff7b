/*
 * Room entity for the task state table; map id and task together form the primary key, so one row
 * holds the state for each map and task pair.
 */
package com.velrerix.umap.db.entry;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

import com.velrerix.umap.db.DBConst;

/**
 * 地图任务状态记录
 */
@Entity(primaryKeys = {DBConst.COLUMN.MAP_ID, DBConst.COLUMN.TASK }, tableName = DBConst.TB_NAME.MAP_TASK_RECORD)
public class MapTaskStateRecord {

    @ColumnInfo(name = DBConst.COLUMN.MAP_ID)
    @NonNull
    public String mapId;

    @ColumnInfo(name = DBConst.COLUMN.TASK)
    public int task;

    @ColumnInfo(name = DBConst.COLUMN.STEP)
    public int step;

    // New records start with task state and step state 1, step and fail code 0.
    @ColumnInfo(name = DBConst.COLUMN.TASK_STATE)
    public int taskState = 1;

    @ColumnInfo(name = DBConst.COLUMN.STEP_STATE)
    public int stepState = 1;

    @ColumnInfo(name = DBConst.COLUMN.FAIL_CODE)
    public int failCode;
}
