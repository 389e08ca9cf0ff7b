/*
 * Checks the IUMapReader queries against the sample map installed by MapTestSupport, with the
 * manager in the owner role set by startOwner. Each test gets a reader after installing the
 * sample, calls it through read or a Result, and checks ids, counts and values of the sample. Some
 * tests rewrite the map's files: a new map.json for the latest data, and older JSON layouts that
 * must come back at version 2. One test fills the settings map provider with rows and checks the
 * filtered local map list. Another cancels a read and checks that no callback arrives.
 */
package com.velrerix.umap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.velrerix.delivery.settings.provider.MapProvider;
import com.velrerix.umap.data.Group;
import com.velrerix.umap.data.LocalMapData;
import com.velrerix.umap.task.RunTask;
import com.velrerix.umap.data.LatestMapData;
import com.velrerix.umap.data.LogicMapData;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.Path;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.data.Zone;
import com.velrerix.umap.module.IUMapReader;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.Md5Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends MapTestSupport {

    private IUMapReader reader;

    @Before
    public void setUp() {
        // The superclass's @Before runs first, so the manager is already initialized when the
        // reader is fetched.
        installSampleMap();
        reader = UMapManager.getInstance().getReader();
    }


    @Test
    public void wholeMapDataHasFixedIdsAndLookupMaps() {
        // Points keep the file's order, p1 then charger-1. The lookup maps are keyed by external
        // id, and each line records its end point's id.
        MapFileData data = this.<MapFileData>read(r -> reader.getMapData(MAP_ID, r));
        assertEquals(4, data.getPointList().size());
        assertEquals("p1", data.getPointList().get(0).getExternalId());
        assertEquals("charger-1", data.getPointList().get(1).getExternalId());
        assertEquals("Charger", data.getPointMap().get("charger-1").getName());
        assertEquals("Tables", data.getGroupMap().get("g1").getName());
        assertEquals("p3", data.getLineMap().get("l1").getExternalEndPointId());
        assertEquals(3, data.getPathList().size());
        assertEquals(1, data.getZoneList().size());
        // In the owner role, the image is an absolute file path, not the content URI a client
        // gets.
        assertEquals(new File(MapFileUtils.getMapsDir(app), MAP_ID + "/map.png").getAbsolutePath(), data.getMapImgPath());
    }

    @Test
    public void wholeMapDataWithMd5CarriesTheArchiveMd5() {
        Result<BaseResponse<?, MapFileData>> result = new Result<>();
        // Passing true also fills getMapZipMd5, which must equal the MD5 of the <MAP_ID>.tar.gz
        // archive in the maps directory.
        reader.getMapData(MAP_ID, true, result);
        String md5 = result.ok().getMapZipMd5();
        assertEquals(Md5Utils.getFileMD5(new File(MapFileUtils.getMapsDir(app), MAP_ID + ".tar.gz"), true), md5);
    }

    @Test
    public void wholeMapDataUpdatedByTheRobotMap() {
        // Asking for data refreshed from the robot's map still yields the sample's four points.
        MapFileData data = this.<MapFileData>read(r -> reader.getMapData(MAP_ID, Boolean.TRUE, r));
        assertEquals(4, data.getPointList().size());
    }

    @Test
    public void robotMapPartOnly() {
        // The robot-map part holds 3 points, one fewer than the full data's 4, with charger-1
        // second.
        LogicMapData data = this.<LogicMapData>read(r -> reader.getUMapData(MAP_ID, r));
        assertEquals(3, data.getPoints().size());
        assertEquals("charger-1", data.getPoints().get(1).getPointId());
        assertEquals(1, data.getQrCodes().size());
        assertEquals(1, data.getZones().size());
    }

    @Test
    public void latestMapData() throws Exception {
        LatestMapData data = this.<LatestMapData>read(r -> reader.getLatestMapData(MAP_ID, r));
        assertEquals(4, data.getPoints().size());
        assertEquals(1, data.getQrCodes().size());
        assertEquals("p4", data.getQrCodes().get(0).getPoint_id());
        assertEquals(4, data.getMapInfo().getWidth());

        // After the first read, map.json is replaced with one point and one tag entry. The second
        // read gives 2 points, matching that one point plus the tag, and keeps the tag's
        // offset_theta of 0.25.
        java.nio.file.Files.write(new File(MapFileUtils.getMapsDir(app), MAP_ID + "/map.json").toPath(),
                ("{\"metadata\":{\"width\":4,\"height\":4,\"resolution\":0.5},\"point\":[{\"id\":\"p1\",\"x\":0.5,\"y\":0.5}],"
                        + "\"tag_data\":[{\"id\":\"p4\",\"x\":1.5,\"y\":1.5,\"offset_theta\":0.25}]}").getBytes("UTF-8"));
        data = this.<LatestMapData>read(r -> reader.getLatestMapData(MAP_ID, r));
        assertEquals(2, data.getPoints().size());
        assertTrue(new Gson().toJson(data.getQrCodes().get(0)).contains("\"offset_theta\":0.25"));
    }

    @Test
    public void mapInfoAndImagePath() {
        MapInfo info = this.<MapInfo>read(r -> reader.getMapInfo(MAP_ID, r));
        assertEquals(4, info.getWidth());
        assertEquals("Sample", info.getMapName());
        // Answers synchronously; in the owner role it is a real file on disk.
        assertTrue(new File(reader.getMapImagePath(MAP_ID)).isFile());
    }

    @Test
    public void points() {
        assertEquals(4, this.<List<Point>>read(r -> reader.getPoints(MAP_ID, r)).size());
        // The two types, charge and destination, match two of the four points.
        List<Point> byType = this.<List<Point>>read(r -> reader.getPointsByType(MAP_ID, new String[]{"charge", "destination"}, r));
        assertEquals(2, byType.size());
        Point point = this.<Point>read(r -> reader.getPointById(MAP_ID, "charger-1", r));
        // A delta of 0 means the position and yaw must equal the file's values exactly.
        assertEquals(1.5, point.getPosition().getX(), 0);
        assertEquals(1.57, point.getAttitude().getYaw(), 0);
        // An unknown point id succeeds with null data instead of failing.
        assertNull(this.<Point>read(r -> reader.getPointById(MAP_ID, "no-such-point", r)));
        List<Point> qrCodes = this.<List<Point>>read(r -> reader.getQrCodes(MAP_ID, r));
        assertEquals("p4", qrCodes.get(0).getExternalId());
    }

    @Test
    public void groupsHoldTheirFullPoints() {
        List<Group> groups = this.<List<Group>>read(r -> reader.getGroups(MAP_ID, r));
        assertEquals(1, groups.size());
        // Group entries are cast to Point because the group list holds the full points.
        assertEquals("Table 1", ((Point) groups.get(0).getPointList().get(0)).getName());
    }

    @Test
    public void pathsByType() {
        List<Path> routes = this.<List<Path>>read(r -> reader.getRoutes(MAP_ID, r));
        assertEquals(1, routes.size());
        assertEquals(3, routes.get(0).getPointList().size());
        // The route's third and last point resolves to the full charger point.
        assertEquals("Charger", ((Point) routes.get(0).getPointList().get(2)).getName());
        assertEquals("Route 1", this.<Path>read(r -> reader.getRoute(MAP_ID, "r1", r)).getName());
        assertEquals("t1", this.<List<Path>>read(r -> reader.getTracks(MAP_ID, r)).get(0).getExternalId());
        assertEquals("w1", this.<List<Path>>read(r -> reader.getVirtualWalls(MAP_ID, r)).get(0).getExternalId());
        List<Zone> zones = this.<List<Zone>>read(r -> reader.getZones(MAP_ID, r));
        assertEquals(3, zones.get(0).getPointList().size());
    }

    @Test
    public void md5ExtrasVersionAndPalletSize() {
        String md5 = this.<String>read(r -> reader.getMapMd5(MAP_ID, r));
        // getMapMd5 gives the same archive MD5 that getMapData reports when asked with true.
        assertEquals(Md5Utils.getFileMD5(new File(MapFileUtils.getMapsDir(app), MAP_ID + ".tar.gz"), true), md5);
        assertEquals(32, this.<MapFileData.Extras>read(r -> reader.getMapExtras(MAP_ID, r)).getPalletSize());
        assertEquals(2, (int) this.<Integer>read(r -> reader.getMapVersion(MAP_ID, r)));
        assertEquals(32, (int) this.<Integer>read(r -> reader.getPalletSize(MAP_ID, r)));
    }

    @Test
    public void pointOnRoadNetwork() {
        // In the sample, p3 lies on the road network and charger-1 does not.
        assertTrue(this.<Boolean>read(r -> reader.isPointOnRoadNetwork(MAP_ID, "p3", r)));
        assertFalse(this.<Boolean>read(r -> reader.isPointOnRoadNetwork(MAP_ID, "charger-1", r)));
    }

    @Test
    public void unknownMapFailsWithItsCodeAndMessage() {
        Result<BaseResponse<?, MapFileData>> result = new Result<>();
        // An unknown map fails with code 1003 and a message containing "Map file does not exist".
        reader.getMapData("no-such-map", result);
        result.await();
        assertEquals(1003, result.error.getCode());
        assertTrue(result.error.getStateMsg(), result.error.getStateMsg().contains("Map file does not exist"));
    }

    @Test
    public void localMapListComesFromTheSettingsAppFilteredByType() {
        // Registers the settings provider so getLocalMapList has rows to query.
        Robolectric.setupContentProvider(MapProvider.class, "com.velrerix.delivery.settings.provider.mapprovider");
        Uri maps = Uri.parse("content://com.velrerix.delivery.settings.provider.mapprovider/maps");
        // Rows 0 to 3 have types local, cloud, local_cloud and local, and the cloud row 1 is left
        // out. Row 0 shows its local nickname "Local 0", while row 2's "123" and row 3's null give
        // way to "Hall 2" and "Hall 3". Only row 0 has using 1, and floorId is 0 for all since
        // floor_id is null.
        String[] types = {"local", "cloud", "local_cloud", "local"};
        for (int i = 0; i < types.length; i++) {
            ContentValues row = new ContentValues();
            row.put("map_type", types[i]);
            row.put("map_name", "map-" + i);
            row.put("map_nick_name", "Hall " + i);
            row.put("map_local_nick_name", i == 2 ? "123" : i == 3 ? null : "Local " + i);
            row.put("using", i == 0 ? 1 : 0);
            row.put("floor_index", i);
            for (String column : new String[]{"floor_id", "floor_name", "png_map", "png_url", "url", "MD5", "dataTime", "upload_time"}) {
                row.putNull(column);
            }
            app.getContentResolver().insert(maps, row);
        }
        Result<BaseResponse<?, List<LocalMapData>>> result = new Result<>();
        reader.getLocalMapList(result);
        String json = new Gson().toJson(result.ok().getData());
        assertEquals("[{\"mapId\":\"map-0\",\"mapName\":\"Local 0\",\"floorIndex\":0,\"floorId\":0,\"using\":true},"
                + "{\"mapId\":\"map-2\",\"mapName\":\"Hall 2\",\"floorIndex\":2,\"floorId\":0,\"using\":false},"
                + "{\"mapId\":\"map-3\",\"mapName\":\"Hall 3\",\"floorIndex\":3,\"floorId\":0,\"using\":false}]", json);
    }

    @Test
    public void oldFormatMapsAreUpgradedOnRead() throws Exception {
        File folder = new File(MapFileUtils.getMapsDir(app), MAP_ID);
        // An old layout, with a map object and a point list, replaces MAP_ID.json. Reading
        // upgrades it to version 2, taking the name from nickname, point ids from name and the
        // group from group_name.
        writeMapIdJson(folder, "{\"map\":{\"map_name\":\"" + MAP_ID + "\",\"nickname\":\"Old hall\",\"floor\":2,\"ownerId\":1},"
                + "\"point\":{\"list\":[{\"name\":\"p1\",\"action\":\"destination\",\"nickname\":\"Table 1\",\"x\":0.5,\"y\":0.5,"
                + "\"group_name\":\"Tables\"},{\"name\":\"charger-1\",\"action\":\"charge\",\"nickname\":\"Charger\",\"x\":1.5,\"y\":0.5}]}}");
        MapFileData data = this.<MapFileData>read(r -> reader.getMapData(MAP_ID, r));
        assertEquals(2, data.getVersion());
        assertEquals("Old hall", data.getMapInfo().getMapName());
        assertEquals("Charger", data.getPointMap().get("charger-1").getName());
        assertEquals("Tables", data.getGroupList().get(0).getName());
        assertEquals(2, (int) this.<Integer>read(r -> reader.getMapVersion(MAP_ID, r)));

        // A version 1 file with a pointList is also upgraded to 2, keeping each id as the external
        // id.
        writeMapIdJson(folder, "{\"version\":1,\"pointList\":[{\"id\":\"p1\",\"name\":\"Table 1\"}]}");
        data = this.<MapFileData>read(r -> reader.getMapData(MAP_ID, r));
        assertEquals(2, data.getVersion());
        assertEquals("p1", data.getPointList().get(0).getExternalId());

        // An empty JSON file fails the read with code 4000.
        writeMapIdJson(folder, "");
        Result<BaseResponse<?, MapFileData>> empty = new Result<>();
        reader.getMapData(MAP_ID, empty);
        assertEquals(4000, empty.await().error.getCode());
    }

    @Test
    public void canceledReadGivesNoResult() {
        Result<BaseResponse<?, MapFileData>> result = new Result<>();
        // Cancelling right away returns true. The Looper is then idled for a second, and the
        // callback must not have run.
        RunTask task = reader.getMapData(MAP_ID, result);
        assertTrue(task.cancel());
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(result.answered());
        assertTrue(task.isCanceled());
    }
}
