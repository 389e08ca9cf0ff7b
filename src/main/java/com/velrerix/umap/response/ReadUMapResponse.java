/*
 * Response to a read request whose payload is a UMapData.
 */
package com.velrerix.umap.response;

import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.request.ReadRequest;

public class ReadUMapResponse extends BaseResponse<ReadRequest, UMapData> {
}
