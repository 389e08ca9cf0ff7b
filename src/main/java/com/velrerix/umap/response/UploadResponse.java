/*
 * Response to an upload request carrying a payload of caller-chosen type.
 */
package com.velrerix.umap.response;

import com.velrerix.umap.request.UploadRequest;

public class UploadResponse<T> extends BaseResponse<UploadRequest, T> {
}
