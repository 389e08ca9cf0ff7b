/*
 * Contract for writers that save a write request's map into a directory, reporting success.
 */
package com.velrerix.umap.task.write;

import com.velrerix.umap.request.WriteRequest;

import java.io.File;

/**
 * 保存地图文件接口
 */

public interface IMapFileWriter {

    boolean write(File mapDir, WriteRequest request);
}
