/*
 * Room DAO for the task state table, whose rows are keyed by map id and task together. It reads
 * all rows, the rows of one map, or of one map and task; it inserts with replace, updates whole
 * entities or just the state columns by key, and deletes by entity, by key or everything.
 */
package com.velrerix.umap.db.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import com.velrerix.umap.db.DBConst;
import com.velrerix.umap.db.entry.MapTaskStateRecord;

import java.util.List;

@Dao
public interface MapTaskStateRecordDao {

    @Query("SELECT * FROM " + DBConst.TB_NAME.MAP_TASK_RECORD)
    List<MapTaskStateRecord> getRecords();

    /**
     * Map id and task form the full primary key, so the list holds at most one row.
     */
    @Query("SELECT * FROM " + DBConst.TB_NAME.MAP_TASK_RECORD + " WHERE " + DBConst.COLUMN.MAP_ID + " = :mapId AND " + DBConst.COLUMN.TASK + " = :task")
    List<MapTaskStateRecord> getRecordByIdAndTask(String mapId, int task);

    @Query("SELECT * FROM " + DBConst.TB_NAME.MAP_TASK_RECORD + " WHERE " + DBConst.COLUMN.MAP_ID + " = :mapId")
    List<MapTaskStateRecord> getRecordById(String mapId);

    /**
     * With REPLACE, inserting a record whose map id and task already exist replaces that row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertRecord(MapTaskStateRecord record);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    List<Long> insertRecords(List<MapTaskStateRecord> records);

    @Update
    void updateRecord(MapTaskStateRecord record);

    @Update
    void updateRecords(List<MapTaskStateRecord> records);

    /**
     * Writes the four state columns of the keyed row at once; when no row matches, nothing is
     * written and no row is added.
     */
    @Query("UPDATE " + DBConst.TB_NAME.MAP_TASK_RECORD + " SET " + DBConst.COLUMN.TASK_STATE + " = :taskState, " + DBConst.COLUMN.STEP + " = :step, " + DBConst.COLUMN.STEP_STATE + " = :stepState, " + DBConst.COLUMN.FAIL_CODE + " = :failCode "  + " WHERE " + DBConst.COLUMN.MAP_ID + " = :mapId AND " + DBConst.COLUMN.TASK + " = :task")
    void updateByIdAndTask(String mapId, int task, int step, int taskState, int stepState, int failCode);

    @Delete
    void deleteRecord(MapTaskStateRecord record);

    @Delete
    void deleteRecords(List<MapTaskStateRecord> records);

    @Query("DELETE FROM " + DBConst.TB_NAME.MAP_TASK_RECORD + " WHERE " + DBConst.COLUMN.MAP_ID + " = :mapId AND " + DBConst.COLUMN.TASK + " = :task")
    void deleteByIdAndTask(String mapId, int task);

    @Query("DELETE FROM " + DBConst.TB_NAME.MAP_TASK_RECORD)
    void clearRecords();

}
