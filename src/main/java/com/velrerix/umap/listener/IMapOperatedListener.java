package com.velrerix.umap.listener;

/**
 * One callback per map operation that succeeded, each ending with whether a remote client asked
 * for it.
 */
public interface IMapOperatedListener {
	void onUsingMapChanged(String mapId, boolean byRemoteClient);
	void onRelocationChanged(float x, float y, float theta, boolean byRemoteClient);
	void onMapNameChanged(String mapId, String newMapName, String lastMd5, boolean byRemoteClient);
	void onMapDeleted(String mapId, boolean byRemoteClient);
	void onMapWrited(String mapId, String lastMd5, boolean byRemoteClient);
	void onMapUploadedToRobot(String mapId, String lastMd5, boolean byRemoteClient);
}
