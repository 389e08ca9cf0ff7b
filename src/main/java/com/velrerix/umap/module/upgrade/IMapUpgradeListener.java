/*
 * Receives the response of a map upgrade, delivered by MapUpgradeManager.notifyMapUpgradeResult.
 */
package com.velrerix.umap.module.upgrade;

import com.velrerix.umap.response.BaseResponse;

public interface IMapUpgradeListener {
    void onMapUpgradeResult(BaseResponse response);
}
