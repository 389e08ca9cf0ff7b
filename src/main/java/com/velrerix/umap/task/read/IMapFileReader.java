package com.velrerix.umap.task.read;

import java.io.File;

/**
 * 读取文件接口
 */

public interface IMapFileReader<T> {
    /**
     * 根据地图id名字读出文件里操作点的信息
     * 传入的目录是地图文件所在根目录
     *
     * @param requestFile 请求目录
     * @param mapId       加载的地图id名字
     * @return 返回读取操作点的信息
     */
    T read(File requestFile, String mapId);

    /**
     * 根据地图id名字通过跨应用的provider读出文件里操作点的信息
     *
     * @param mapId 加载的地图id名字
     * @return 返回读取操作点的信息
     */
    T readByProvider(String mapId);
}
