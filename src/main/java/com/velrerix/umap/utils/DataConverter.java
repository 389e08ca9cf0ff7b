/*
 * Converts robot map data between the UMap model (UMapData and its MetaData, QrCode and Point),
 * the core-service messages (LogicMapInfo, LogicMapPoint, QrcodePoint, VirtualPathLine,
 * VirtualWallLine, Zone) and the parsed map file (MapFileData with its points, paths and zones),
 * in both directions. Point-like records are matched or resolved by string id, and paths and zones
 * become flat coordinate arrays by looking up each element's external id in the file's point map.
 * Every method is static and keeps no state, so calls can come in any order. Most list converters
 * return null for null or empty input, not an empty list, and silently drop null entries.
 */
package com.velrerix.umap.utils;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.gson.Gson;
import com.velrerix.coreservice.robotcontrol.message.map.LogicMapInfo;
import com.velrerix.coreservice.robotcontrol.message.map.LogicMapPoint;
import com.velrerix.coreservice.robotcontrol.message.map.QrcodePoint;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualPathLine;
import com.velrerix.coreservice.robotcontrol.message.map.VirtualWallLine;
import com.velrerix.coreservice.robotcontrol.message.map.Zone;
import com.velrerix.umap.data.Element;
import com.velrerix.umap.data.ElementContent;
import com.velrerix.umap.data.LogicMapDataInfo;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.MapJsonPoint;
import com.velrerix.umap.data.Path;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.data.PointContentItem;
import com.velrerix.umap.data.UMapData;
import com.velrerix.umap.data.ZoneContentItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataConverter {
	/**
	 * Builds a new MetaData with size, resolution, modify time, negate, both thresholds and origin
	 * copied from mapInfo, and returns null for a null input. uMapMetaToMapInfo copies the same
	 * set of fields back the other way.
	 */
	public static UMapData.MetaData mapInfoToUMapMeta(LogicMapDataInfo mapInfo) {
		if (mapInfo == null) return null;

		UMapData.MetaData metaData = new UMapData.MetaData();
		metaData.setWidth(mapInfo.getWidth());
		metaData.setHeight(mapInfo.getHeight());
		metaData.setResolution(mapInfo.getResolution());
		metaData.setModifyTime(mapInfo.getModifyTime());
		metaData.setNegate(mapInfo.getNegate());
		metaData.setFreeThresh(mapInfo.getFreeThresh());
		metaData.setOccupied_thresh(mapInfo.getOccupied_thresh());

		metaData.setOrigin(mapInfo.getOrigin());

		return metaData;
	}

	/**
	 * Writes into the given metaData when there is one, so its negate and threshold values
	 * survive, and only width, height, resolution and origin come from mapInfo. The modify time is
	 * not copied: DateUtils stamps a fresh value on each call. A null mapInfo returns null even
	 * when metaData was passed in.
	 */
	public static UMapData.MetaData logicMapInfoToUMapMeta(UMapData.MetaData metaData, MapInfo mapInfo) {
		if (mapInfo == null) return null;
		if (metaData == null) {
			metaData = new UMapData.MetaData();
		}

		metaData.setWidth(mapInfo.getWidth());
		metaData.setHeight(mapInfo.getHeight());
		metaData.setResolution(mapInfo.getResolution());
		metaData.setModifyTime(DateUtils.generateMapModifyTime());
		metaData.setOrigin(mapInfo.getOrigin());

		return metaData;
	}

	/**
	 * Builds a new LogicMapDataInfo from the same fields mapInfoToUMapMeta reads, so the two calls
	 * form a round trip.
	 */
	public static LogicMapDataInfo uMapMetaToMapInfo(UMapData.MetaData metaData) {
		if (metaData == null) return null;

		LogicMapDataInfo mapInfo = new LogicMapDataInfo();
		mapInfo.setWidth(metaData.getWidth());
		mapInfo.setHeight(metaData.getHeight());
		mapInfo.setResolution(metaData.getResolution());
		mapInfo.setModifyTime(metaData.getModifyTime());
		mapInfo.setNegate(metaData.getNegate());
		mapInfo.setFreeThresh(metaData.getFreeThresh());
		mapInfo.setOccupied_thresh(metaData.getOccupied_thresh());

		mapInfo.setOrigin(metaData.getOrigin());

		return mapInfo;
	}

	/**
	 * Mirrors logicMapInfoToUMapMeta in the other direction, but leaves the modify time alone. An
	 * existing mapInfo is updated in place, and a null metaData returns null.
	 */
	public static MapInfo uMapInfoToLogicMapInfo(MapInfo mapInfo, UMapData.MetaData metaData) {
		if (metaData == null) return null;
		if (mapInfo == null) {
			mapInfo = new MapInfo();
		}

		mapInfo.setWidth(metaData.getWidth());
		mapInfo.setHeight(metaData.getHeight());
		mapInfo.setResolution(metaData.getResolution());
		mapInfo.setOrigin(metaData.getOrigin());

		return mapInfo;
	}

	/**
	 * Copies the identity, file, status, name, parameter, floor and owner fields into a new
	 * LogicMapInfo. The permanent flag is passed only through the setter call at the end, not
	 * through the constructor.
	 */
	public static LogicMapInfo mapInfoToLogicMapInfo(LogicMapDataInfo mapInfo) {
		if (mapInfo == null) return null;

		LogicMapInfo logicMapInfo = new LogicMapInfo(mapInfo.getId(),
													mapInfo.getMapId(),
													mapInfo.getMapFile(),
													mapInfo.getMapStatus(),
													mapInfo.getNickname(),
													mapInfo.getMapParam(),
													mapInfo.getFloorNum(),
													mapInfo.getOwnerId());

		logicMapInfo.setId(mapInfo.getId());
		logicMapInfo.setMapId(mapInfo.getMapId());
		logicMapInfo.setMapFile(mapInfo.getMapFile());
		logicMapInfo.setMapStatus(mapInfo.getMapStatus());
		logicMapInfo.setNickname(mapInfo.getNickname());
		logicMapInfo.setMapParam(mapInfo.getMapParam());
		logicMapInfo.setFloorNum(mapInfo.getFloorNum());
		logicMapInfo.setOwnerId(mapInfo.getOwnerId());
		logicMapInfo.setPermanent(mapInfo.getPermanent());

		return logicMapInfo;
	}

	/**
	 * Passes null as the target, so a non-null input always yields a fresh LogicMapDataInfo.
	 */
	public static LogicMapDataInfo logicMapInfoToMapInfo(LogicMapInfo logicMapInfo) {
		return logicMapInfoToMapInfo(logicMapInfo, null);
	}

	/**
	 * Fills mapInfo in place when one is given, or a new instance otherwise. Fields not listed
	 * here keep their values.
	 */
	public static LogicMapDataInfo logicMapInfoToMapInfo(LogicMapInfo logicMapInfo, LogicMapDataInfo mapInfo) {
		if (logicMapInfo == null) return null;
		if (mapInfo == null) {
			mapInfo = new LogicMapDataInfo();
		}

		mapInfo.setId(logicMapInfo.getId());
		mapInfo.setMapId(logicMapInfo.getMapId());
		mapInfo.setMapFile(logicMapInfo.getMapFile());
		mapInfo.setMapStatus(logicMapInfo.getMapStatus());
		mapInfo.setNickname(logicMapInfo.getNickname());
		mapInfo.setMapParam(logicMapInfo.getMapParam());
		mapInfo.setFloorNum(logicMapInfo.getFloorNum());
		mapInfo.setOwnerId(logicMapInfo.getOwnerId());
		mapInfo.setPermanent(logicMapInfo.getPermanent());

		return mapInfo;
	}

	/**
	 * Copies all eight QR code fields one to one. Null entries are dropped, so [a, null, b] yields
	 * two items. A list that holds only nulls yields an empty list rather than null.
	 */
	public static List<QrcodePoint> uMapQrCodesToQrCodes(List<UMapData.QrCode> upoints) {
		if (upoints == null || upoints.isEmpty()) return null;

		int size = upoints.size();
		List<QrcodePoint> points = new ArrayList<QrcodePoint>(size);

		for (UMapData.QrCode item : upoints) {
			if (item == null) continue;

			QrcodePoint point = new QrcodePoint();

			point.setId(item.getId());
			point.setKeyFrameIndex(item.getKeyFrame_index());
			point.setOffestX(item.getOffest_x());
			point.setOffestY(item.getOffest_y());
			point.setOffsetTheta(item.getOffset_theta());
			point.setX(item.getX());
			point.setY(item.getY());
			point.setTheta(item.getTheta());

			points.add(point);
		}

		return points;
	}

	/**
	 * Inverse of uMapQrCodesToQrCodes, with the same null handling.
	 */
	public static List<UMapData.QrCode> qrCodesToUMapQrCodes(List<QrcodePoint> qrcodes) {
		if (qrcodes == null || qrcodes.isEmpty()) return null;

		int size = qrcodes.size();
		List<UMapData.QrCode> points = new ArrayList<UMapData.QrCode>(size);

		for (QrcodePoint item : qrcodes) {
			if (item == null) continue;

			UMapData.QrCode point = new UMapData.QrCode();
			point.setId(item.getId());
			point.setKeyFrame_index(item.getKeyFrameIndex());
			point.setOffest_x(item.getOffestX());
			point.setOffest_y(item.getOffestY());
			point.setOffset_theta(item.getOffsetTheta());
			point.setX(item.getX());
			point.setY(item.getY());
			point.setTheta(item.getTheta());
			points.add(point);
		}

		return points;
	}

	/**
	 * Only the id and the pose are carried over. The pose doubles are narrowed to float, and every
	 * other constructor argument is given as 0 or null.
	 */
	public static List<LogicMapPoint> uMapPointsToLogicMapPoints(List<UMapData.Point> upoints) {
		if (upoints == null || upoints.isEmpty()) return null;

		int size = upoints.size();
		List<LogicMapPoint> newPoints = new ArrayList<LogicMapPoint>(size);

		for (UMapData.Point item : upoints) {
			if (item == null) continue;

			LogicMapPoint point = new LogicMapPoint(0, item.getId(), null, null, null, (float) item.getX(), (float) item.getY(), (float) item.getTheta(), 0, 0, null);
			newPoints.add(point);
		}

		return newPoints;
	}

	/**
	 * The LogicMapPoint's point id becomes the UMap id. No other field besides the pose is copied.
	 */
	public static List<UMapData.Point> pointsToUMapPoints(List<LogicMapPoint> points) {
		if (points == null || points.isEmpty()) return null;

		int size = points.size();
		List<UMapData.Point> newPoints = new ArrayList<UMapData.Point>(size);

		for (LogicMapPoint item : points) {
			if (item == null) continue;

			UMapData.Point point = new UMapData.Point();
			point.setId(item.getPointId());
			point.setX(item.getX());
			point.setY(item.getY());
			point.setTheta(item.getTheta());

			newPoints.add(point);
		}

		return newPoints;
	}

	/**
	 * Updates the given points in place from uMapData's points, matching on point id. Points with
	 * no match keep their pose, and UMap points with an empty id are ignored. If two
	 * LogicMapPoints share an id, the later one replaces the earlier in the lookup map, so only
	 * the later one is updated.
	 */
	public static void updatePointsByUMapData(List<LogicMapPoint> points, UMapData uMapData) {
		if (points == null || points.isEmpty()) return ;
		if (uMapData == null) return;

		List<UMapData.Point> uMapPoints = uMapData.getPoints();
		if (uMapPoints == null || uMapPoints.isEmpty()) return;

		// Indexes points by point id so each UMap point needs a single lookup instead of a scan of
		// the whole list.
		Map<String, LogicMapPoint> maps = new ArrayMap<String, LogicMapPoint>(points.size());

		for (LogicMapPoint logicMapPoint : points) {
			if (logicMapPoint == null) continue;
			maps.put(logicMapPoint.getPointId(), logicMapPoint);
		}

		for (UMapData.Point uPoint : uMapPoints) {
			if (uPoint == null) continue;

			String pointId = uPoint.getId();
			if (TextUtils.isEmpty(pointId)) continue;

			LogicMapPoint point = maps.get(pointId);
			if (point != null) {
				point.setX((float) uPoint.getX());
				point.setY((float) uPoint.getY());
				point.setTheta((float) uPoint.getTheta());
			}
		}

		return ;
	}

	/**
	 * Scans every UMap point without stopping at the first match, so if an id appears twice the
	 * last entry's pose is the one that remains on point.
	 */
	public static void updatePointByUMapData(LogicMapPoint point, UMapData uMapData) {
		if (point == null) return;

		if (uMapData == null) return;

		List<UMapData.Point> uMapPoints = uMapData.getPoints();
		if (uMapPoints == null || uMapPoints.isEmpty()) return;

		for (UMapData.Point uPoint : uMapPoints) {
			if (uPoint == null) continue;

			String pointId = uPoint.getId();
			if (TextUtils.isEmpty(pointId)) continue;

			if (pointId.equals(point.getPointId())) {
				point.setX((float) uPoint.getX());
				point.setY((float) uPoint.getY());
				point.setTheta((float) uPoint.getTheta());
			}
		}
	}

	/**
	 * Same matching scheme as updatePointsByUMapData, keyed by QrcodePoint id. Besides the pose it
	 * also overwrites the three offsets and the key frame index.
	 */
	public static void updateQrCodesByUMapData(List<QrcodePoint> datas, UMapData uMapData) {
		if (datas == null || datas.isEmpty()) return ;
		if (uMapData == null) return;

		List<UMapData.QrCode> uMapDatas = uMapData.getQrCodes();
		if (uMapDatas == null || uMapDatas.isEmpty()) return;

		Map<String, QrcodePoint> maps = new ArrayMap<String, QrcodePoint>(datas.size());

		for (QrcodePoint point : datas) {
			if (point == null) continue;
			maps.put(point.getId(), point);
		}

		for (UMapData.QrCode uData : uMapDatas) {
			if (uData == null) continue;

			String pointId = uData.getId();
			if (TextUtils.isEmpty(pointId)) continue;

			QrcodePoint data = maps.get(pointId);
			if (data != null) {
				data.setX((float) uData.getX());
				data.setY((float) uData.getY());
				data.setTheta((float) uData.getTheta());

				data.setOffestX((float) uData.getOffest_x());
				data.setOffestY((float) uData.getOffest_y());
				data.setOffsetTheta((float) uData.getOffset_theta());

				data.setKeyFrameIndex(uData.getKeyFrame_index());
			}
		}

		return ;
	}

	/**
	 * Returns whatever uMapData.getTracks() gives, or null when uMapData is null. The two methods
	 * below follow the same pattern for virtual walls and zones.
	 */
	public static List<VirtualPathLine> updateTracksByUMapData(List<VirtualPathLine> datas, UMapData uMapData) {
		if (uMapData == null) return null;

		return uMapData.getTracks();
	}

	public static List<VirtualWallLine> updateVirtualWallsByUMapData(List<VirtualWallLine> datas, UMapData uMapData) {
		if (uMapData == null) return null;

		return uMapData.getVirtualWalls();
	}

	public static List<com.velrerix.coreservice.robotcontrol.message.map.Zone> updateZonesByUMapData(List<com.velrerix.coreservice.robotcontrol.message.map.Zone> datas, UMapData uMapData) {
		if (uMapData == null) return null;

		return uMapData.getZones();
	}

	/**
	 * Returns uMapData untouched when mapData is null. Otherwise it fills uMapData, or a new
	 * instance, from the file. QR codes come from points of type "qrcode", and tracks and walls
	 * from paths of types "virtual_path_line" and "virtual_wall_line", resolved through the file's
	 * point map. Each setter is called even when its converter returns null, so earlier values are
	 * replaced.
	 */
	public static UMapData mapFileDataToUMapData(UMapData uMapData, MapFileData mapData, int[][] mapImgData) {
		if (mapData == null) return uMapData;

		if (uMapData == null) {
			uMapData = new UMapData();
		}

		if (mapData != null) {
			MapInfo mapInfo = mapData.getMapInfo();

			// The image grid is stored only when the file carries map info and the grid has at
			// least one row. Otherwise any grid already on uMapData is kept.
			if (mapInfo != null && mapImgData != null && mapImgData.length > 0) {
				uMapData.setMapdata(mapImgData);
			}

			Map<String, Point> pointMap = mapData.getPointMap();

			uMapData.setQrCodes(toUMapQrCodes(MapDataUtils.getPointByType("qrcode", mapData.getPointList())));
			List<Path> tracks = MapDataUtils.getPathByType("virtual_path_line", mapData.getPathList());
			uMapData.setTracks(toUMapTracks(tracks, pointMap));
			List<Path> virtualWalls = MapDataUtils.getPathByType("virtual_wall_line", mapData.getPathList());
			uMapData.setVirtualWalls(toUMapVirtualWalls(virtualWalls, pointMap));
		}

		return uMapData;
	}

	/**
	 * Follows the same pattern as mapFileDataToUMapData, but writes the file's JSON form. It
	 * stores every point with its full pose, QR codes as an id array, both path types as id lists,
	 * and zones as coordinate arrays.
	 */
	public static com.velrerix.umap.data.MapJsonFileData mapFileDataToMapJsonFileData(com.velrerix.umap.data.MapJsonFileData mapJsonFileData, MapFileData mapData) {
		if (mapData == null) return mapJsonFileData;

		if (mapJsonFileData == null) {
			mapJsonFileData = new com.velrerix.umap.data.MapJsonFileData();
		}

		if (mapData != null) {
			Map<String, Point> pointMap = mapData.getPointMap();

			mapJsonFileData.setAllPoints(toMapJsonPoints(mapData.getPointList()));

			List<Point> qrCodes = MapDataUtils.getPointByType("qrcode", mapData.getPointList());
			mapJsonFileData.setTag_points(toMapJsonQrCodeRelateIds(qrCodes));

			List<Path> tracks = MapDataUtils.getPathByType("virtual_path_line", mapData.getPathList());
			mapJsonFileData.setVirtual_paths(toMapJsonRelateIds(tracks));

			List<Path> virtualWalls = MapDataUtils.getPathByType("virtual_wall_line", mapData.getPathList());
			mapJsonFileData.setVirtual_walls(toMapJsonRelateIds(virtualWalls));

			List<com.velrerix.umap.data.Zone> zones = mapData.getZoneList();
			mapJsonFileData.setZones(toMapJsonZones(zones, pointMap));
		}

		return mapJsonFileData;
	}

	/**
	 * The id falls back to the point's name when its external id is empty. The pose comes from
	 * position and yaw, and a missing position or attitude leaves those fields at their defaults.
	 * When no origin coordinate can be read, the key frame index is set to -1 and all offsets to
	 * 0.
	 */
	public static List<UMapData.QrCode> toUMapQrCodes(List<Point> points) {
		if (points == null || points.isEmpty()) return null;

		List<UMapData.QrCode> qrCodes = new ArrayList<UMapData.QrCode>();
		// One Gson instance is shared by every getPointOriginCoordinate call in the loop.
		Gson gson = new Gson();

		for (Point item : points) {
			if (item == null) continue;
			UMapData.QrCode qrCode = new UMapData.QrCode();

			String id = item.getExternalId();
			if (TextUtils.isEmpty(id)) {
				id = item.getName();
			}
			qrCode.setId(id);

			Point.Position position = item.getPosition();
			if (position != null) {
				qrCode.setX(position.getX());
				qrCode.setY(position.getY());
			}

			Point.Attitude attitude = item.getAttitude();
			if (attitude != null) {
				qrCode.setTheta(attitude.getYaw());
			}

			PointContentItem.OriginCoordinate originCoordinate = MapDataUtils.getPointOriginCoordinate(item, null, gson);
			if (originCoordinate != null) {
				qrCode.setKeyFrame_index(originCoordinate.getKeyFrame_index());
				qrCode.setOffset_theta(originCoordinate.getOffset_theta());
				qrCode.setOffest_y(originCoordinate.getOffset_y());
				qrCode.setOffest_x(originCoordinate.getOffset_x());
			} else {
				qrCode.setKeyFrame_index(-1);
				qrCode.setOffset_theta(0);
				qrCode.setOffest_y(0);
				qrCode.setOffest_x(0);
			}
			qrCodes.add(qrCode);
		}

		return qrCodes;
	}

	/**
	 * Paths with no elements are skipped, and an empty point map returns null even when paths
	 * exist. Each element's external id is looked up in pointMap, and the resolved positions are
	 * packed in order as x0, y0, x1, y1. For example, elements A at (1.0, 2.0) and B at (3.0, 4.0)
	 * give [1.0, 2.0, 3.0, 4.0] with type "line".
	 */
	public static List<VirtualPathLine> toUMapTracks(List<Path> paths, Map<String, Point> pointMap) {
		if (paths == null || paths.isEmpty()) return null;
		if (pointMap == null || pointMap.isEmpty()) return null;

		List<VirtualPathLine> datas = new ArrayList<VirtualPathLine>();

		for (Path item : paths) {
			if (item == null) continue;

			List<Element> pointList = item.getPointList();
			if (pointList == null || pointList.isEmpty()) continue;

			VirtualPathLine data = new VirtualPathLine();
			data.setType("line");

			int l = pointList.size();
			float[] floats = new float[l * 2];
			int index = 0;
			for (int i = 0; i < l; i++) {
				Element element = pointList.get(i);
				if (element == null) continue;
				String pointId = element.getExternalId();
				Point point = pointMap.get(pointId);
				if (point != null) {
					Point.Position position = point.getPosition();

					if (position != null) {
						floats[index++] = (float) position.getX();
						floats[index++] = (float) position.getY();
					}
				}
			}
			data.setData(floats);

			datas.add(data);
		}

		return datas;
	}

	/**
	 * Same resolution and packing as toUMapTracks, producing VirtualWallLine objects instead.
	 */
	public static List<VirtualWallLine> toUMapVirtualWalls(List<Path> paths, Map<String, Point> pointMap) {
		if (paths == null || paths.isEmpty()) return null;
		if (pointMap == null || pointMap.isEmpty()) return null;

		List<VirtualWallLine> datas = new ArrayList<VirtualWallLine>();

		for (Path item : paths) {
			if (item == null) continue;

			List<Element> pointList = item.getPointList();
			if (pointList == null || pointList.isEmpty()) continue;

			VirtualWallLine data = new VirtualWallLine();
			data.setType("line");

			int l = pointList.size();
			float[] floats = new float[l * 2];
			int index = 0;
			for (int i = 0; i < l; i++) {
				Element element = pointList.get(i);
				if (element == null) continue;
				String pointId = element.getExternalId();
				Point point = pointMap.get(pointId);
				if (point != null) {
					Point.Position position = point.getPosition();

					if (position != null) {
						floats[index++] = (float) position.getX();
						floats[index++] = (float) position.getY();
					}
				}
			}
			data.setData(floats);

			datas.add(data);
		}

		return datas;
	}

	/**
	 * Converts every point, whatever its type. Unlike toUMapQrCodes, the point id is the external
	 * id with no fallback to the name. Missing origin data gives a key frame index of -1 and zero
	 * offsets.
	 */
	public static List<com.velrerix.umap.data.MapJsonPoint> toMapJsonPoints(List<Point> points) {
		if (points == null || points.isEmpty()) return null;

		List<com.velrerix.umap.data.MapJsonPoint> datas = new ArrayList<com.velrerix.umap.data.MapJsonPoint>();
		Gson gson = new Gson();

		for (Point item : points) {
			if (item == null) continue;
			com.velrerix.umap.data.MapJsonPoint jsonPoint = new com.velrerix.umap.data.MapJsonPoint();
			jsonPoint.setPoint_id(item.getExternalId());

			Point.Position position = item.getPosition();
			if (position != null) {
				jsonPoint.setX(position.getX());
				jsonPoint.setY(position.getY());
			}

			Point.Attitude attitude = item.getAttitude();
			if (attitude != null) {
				jsonPoint.setTheta(attitude.getYaw());
			}

			PointContentItem.OriginCoordinate originCoordinate = MapDataUtils.getPointOriginCoordinate(item, null, gson);
			if (originCoordinate != null) {
				jsonPoint.setKeyFrame_index(originCoordinate.getKeyFrame_index());
				jsonPoint.setOffset_theta(originCoordinate.getOffset_theta());
				jsonPoint.setOffset_y(originCoordinate.getOffset_y());
				jsonPoint.setOffset_x(originCoordinate.getOffset_x());
			} else {
				jsonPoint.setKeyFrame_index(-1);
				jsonPoint.setOffset_theta(0);
				jsonPoint.setOffset_y(0);
				jsonPoint.setOffset_x(0);
			}
			datas.add(jsonPoint);
		}

		return datas;
	}

	/**
	 * A zone is skipped when it has no elements or no content entries. Its corners are resolved
	 * through pointMap and packed as doubles, x then y per element. The speed limit comes from the
	 * parsed content, and 0.3 is used when nothing could be parsed.
	 */
	public static List<Zone> toMapJsonZones(List<com.velrerix.umap.data.Zone> zones, Map<String, Point> pointMap) {
		if (zones == null || zones.isEmpty()) return null;
		if (pointMap == null || pointMap.isEmpty()) return null;

		List<Zone> datas = new ArrayList<Zone>();
		Gson gson = new Gson();

		for (com.velrerix.umap.data.Zone item : zones) {
			if (item == null) continue;
			List<Element> pointList = item.getPointList();
			if (pointList == null || pointList.isEmpty()) continue;

			String type = null;

			List<ElementContent> contentList = item.getContentList();
			if (contentList == null || contentList.isEmpty()) continue;

			ZoneContentItem zoneContentItem = null;

			// The first content entry with a code gives the zone type and its settings
			for (ElementContent elementContent : contentList) {
				if (elementContent == null) continue;

				// type is assigned before the emptiness check. If no entry has a code, the zone
				// keeps whatever the last non-null entry held, which may be empty or null.
				type = elementContent.getCode();
				if (TextUtils.isEmpty(type)) continue;

				String jsonStr = elementContent.getContent();

				if (!TextUtils.isEmpty(jsonStr)) {
					// A parse failure is printed and leaves zoneContentItem null, so the zone
					// falls back to the default speed limit instead of aborting the whole
					// conversion.
					try {
						zoneContentItem = gson.fromJson(jsonStr, ZoneContentItem.class);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				// Stops at the first entry with a code even if its JSON was empty, so later
				// entries are never read.
				break;
			}

			Zone data = new Zone();
			data.setType(type);
			if (zoneContentItem != null) {
				data.setSpeedLimit(zoneContentItem.getLimit_speed());
			} else {
				data.setSpeedLimit(0.3f);
			}

			int l = pointList.size();
			double[] floats = new double[l * 2];
			int index = 0;
			for (int i = 0; i < l; i++) {
				Element element = pointList.get(i);
				if (element == null) continue;
				String pointId = element.getExternalId();
				Point point = pointMap.get(pointId);
				if (point != null) {
					Point.Position position = point.getPosition();

					if (position != null) {
						floats[index++] = position.getX();
						floats[index++] = position.getY();
					}
				}
			}
			data.setData(floats);

			datas.add(data);
		}

		return datas;
	}

	/**
	 * Each non-empty path becomes a "line" record listing its elements' external ids in path
	 * order. The ids are not checked against any point map here, and null elements are skipped
	 * without advancing index.
	 */
	public static List<com.velrerix.umap.data.MapJsonRelateId> toMapJsonRelateIds(List<Path> paths) {
		if (paths == null || paths.isEmpty()) return null;

		List<com.velrerix.umap.data.MapJsonRelateId> datas = new ArrayList<com.velrerix.umap.data.MapJsonRelateId>();

		for (Path item : paths) {
			if (item == null) continue;

			List<Element> pointList = item.getPointList();
			if (pointList == null || pointList.isEmpty()) continue;

			com.velrerix.umap.data.MapJsonRelateId data = new com.velrerix.umap.data.MapJsonRelateId();
			data.setType("line");

			int l = pointList.size();
			String[] ids = new String[l];
			int index = 0;
			for (int i = 0; i < l; i++) {
				Element element = pointList.get(i);
				if (element == null) continue;
				String pointId = element.getExternalId();
				ids[index++] = pointId;
			}
			data.setData(ids);
			datas.add(data);
		}

		return datas;
	}

	/**
	 * Yields one id per non-null point, using the name when the external id is empty. The array is
	 * sized from the input length, and null input or an empty list returns null.
	 */
	public static String[] toMapJsonQrCodeRelateIds(List<Point> points) {
		int l = (points == null) ? 0 : points.size();
		if (l < 1) return null;
		String[] datas = new String[l];

		int index = 0;
		for (int i = 0; i < l; i++) {
			Point item = points.get(i);
			if (item == null) continue;
			String pointId = item.getExternalId();
			if (TextUtils.isEmpty(pointId)) {
				pointId = item.getName();
			}
			datas[index++] = pointId;
		}
		return datas;
	}

	/**
	 * Copies the id, pose, key frame index and offsets of each UMap point into a MapJsonPoint,
	 * skipping null entries.
	 */
	public static List<MapJsonPoint> uMapPointsToMapJsonPoints(List<UMapData.Point> datas) {
		if (datas == null || datas.isEmpty()) return null;

		int size = datas.size();
		List<MapJsonPoint> newPoints = new ArrayList<MapJsonPoint>(size);

		for (int i = 0; i < size; i++) {
			UMapData.Point item = datas.get(i);
			if (item == null) continue;

			MapJsonPoint point = new MapJsonPoint();
			point.setPoint_id(item.getId());
			point.setX(item.getX());
			point.setY(item.getY());
			point.setTheta(item.getTheta());

			point.setKeyFrame_index(item.getKeyFrameIndex());
			point.setOffset_y(item.getOffestY());
			point.setOffset_x(item.getOffsetX());
			point.setOffset_theta(item.getOffsetTheta());

			newPoints.add(point);
		}

		return newPoints;
	}

	/**
	 * Same as uMapPointsToMapJsonPoints, reading the QR code's offset getters instead, so QR codes
	 * and plain points share one JSON point shape.
	 */
	public static List<MapJsonPoint> uMapQrCodesToMapJsonPoints(List<UMapData.QrCode> datas) {
		if (datas == null || datas.isEmpty()) return null;

		int size = datas.size();
		List<MapJsonPoint> newPoints = new ArrayList<MapJsonPoint>(size);

		for (int i = 0; i < size; i++) {
			UMapData.QrCode item = datas.get(i);
			if (item == null) continue;

			MapJsonPoint point = new MapJsonPoint();
			point.setPoint_id(item.getId());
			point.setX(item.getX());
			point.setY(item.getY());
			point.setTheta(item.getTheta());

			point.setKeyFrame_index(item.getKeyFrame_index());
			point.setOffset_y(item.getOffest_y());
			point.setOffset_x(item.getOffest_x());
			point.setOffset_theta(item.getOffset_theta());

			newPoints.add(point);
		}

		return newPoints;
	}
}
