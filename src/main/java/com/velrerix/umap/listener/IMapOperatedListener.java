package com.velrerix.umap.listener;

/**
 * One callback per map operation, each ending with whether that operation succeeded.
 */
public interface IMapOperatedListener {
	void onUsingMapChanged(String mapId, boolean success);
	void onRelocationChanged(float x, float y, float theta, boolean success);
	void onMapNameChanged(String mapId, String oldMapName, String newMapName, boolean success);
	void onMapDeleted(String mapId, boolean success);
	void onMapWrited(String mapId, String version, boolean success);
	void onMapUploadedToRobot(String mapId, String version, boolean success);
}
