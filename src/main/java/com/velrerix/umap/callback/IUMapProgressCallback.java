package com.velrerix.umap.callback;

import com.velrerix.umap.request.BaseRequest;

/**
 * Adds progress reports, each paired with the request that produced them.
 */
public interface IUMapProgressCallback<R extends BaseRequest, T> extends IUMapCallback<T> {
    /**
     * 回调新的进度
     *
     * @param request  请求参数实例
     * @param progress 进度
     */
    void onProgressChange(R request, float progress);
}
