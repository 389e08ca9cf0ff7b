/*
 * Response typed on UploadRequest, with a payload type chosen by callers.
 */
package com.velrerix.umap.response;

import com.velrerix.umap.request.UploadRequest;

public class DownloadResponse<T> extends BaseResponse<UploadRequest, T> {
}
