/*
 * Response to a read request, leaving the payload type to callers.
 */
package com.velrerix.umap.response;

import com.velrerix.umap.request.ReadRequest;

public class ReadResponse<T> extends BaseResponse<ReadRequest,T> {
}
