/*
 * Integer codes for map events and, nested, for relocation results; both sets reuse values 1 to 3,
 * so the context decides which is meant.
 */
package com.velrerix.umap.data;

public interface UMapOperateEvent {

    interface RelocationResultCode {
        int SUCCESS = 1;
        int FAIL = 2;
        int CANCEL = 3;
    }

    /**
     * 地图创建
     */
    int ON_MAP_CREATED = 1;

    /**
     * 地图内容变化
     */
    int ON_MAP_CONTENT_CHANGED = 2;

    /**
     * 地图使用变化
     */
    int ON_MAP_USING_CHANGED = 3;


    /**
     * 地图删除
     */
    int ON_MAP_DELETED = 4;

    /**
     * 地图名称变化
     */
    int ON_MAP_NAME_CHANGED = 5;

    /**
     * 地图重定位
     */
    int ON_MAP_RELOCATION = 6;
}
