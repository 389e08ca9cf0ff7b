/*
 * Names the Room database, its schema version, the task state table and its columns, so the entity
 * and DAO queries share each spelling.
 */
package com.velrerix.umap.db;

public interface DBConst {
    String DB_NAME = "db_u_map";

    interface VERSION {
        int V1 = 1;
    }

    interface TB_NAME {
        String MAP_TASK_RECORD = "tb_map_task_state_record";
    }

    interface COLUMN {
        String MAP_ID = "map_id";
        String TASK = "task";
        String STEP = "step";
        String TASK_STATE = "task_state";
        String STEP_STATE = "step_state";
        String FAIL_CODE = "fail_code";
    }
}
