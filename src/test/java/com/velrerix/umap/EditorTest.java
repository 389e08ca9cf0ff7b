/*
 * Robolectric tests that drive the editor through the shared UMapManager. For each edit they check
 * three things: the files in the maps dir, what the reader and the robot's MapService report
 * afterwards, and the operate events a recording listener collected. Each test first reinstalls
 * the sample map and registers the listener. Callback-style editor calls become synchronous by
 * passing a Result and taking ok(), or, for failures, await() and its error code. Teardown clears
 * both managers' listeners, which live on singletons.
 */
package com.velrerix.umap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.velrerix.coreservice.robotcontrol.message.map.Location;
import com.velrerix.coreservice.robotcontrolsdk.service.map.MapService;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.module.IUMapEditor;
import com.velrerix.umap.module.IUMapReader;
import com.velrerix.umap.module.upgrade.IMapUpgradeListener;
import com.velrerix.umap.module.upgrade.MapUpgradeManager;
import com.velrerix.umap.request.ModifyMapNameRequest;
import com.velrerix.umap.request.RelocationRequest;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.Md5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EditorTest extends MapTestSupport {
    /**
     * Id of a second map, installed as a copy of the sample map by the tests that need two maps.
     */
    private static final String OTHER_ID = "a4604b55-2c0c-432d-9401-e48fae79f772";
    /**
     * The robot's map list must contain this id after one large map is switched for another. The
     * test deletes it beforehand, so finding it afterwards shows that the switch brought it back.
     */
    private static final String TRANSITION_ID = "945fdce9060d43f99511687a3346e016-1705112298336-19127";

    private IUMapEditor editor;
    private IUMapReader reader;
    /**
     * A new recorder comes with each test instance. Its events are strings such as
     * "written:<mapId>:false".
     */
    private final Heard heard = new Heard();

    @Before
    public void setUp() {
        installSampleMap();
        editor = UMapManager.getInstance().getEditor();
        reader = UMapManager.getInstance().getReader();
        // The manager is a singleton, so this registration outlives the test unless forget clears
        // it.
        UMapManager.getInstance().addMapOperateListener(heard);
    }

    @After
    public void forget() {
        UMapManager.getInstance().clearMapOperateListener();
        // Upgrade listeners also sit on a singleton; without this clear, an earlier test's
        // listener would still receive later upgrades.
        MapUpgradeManager.getInstance().clearListener();
    }

    /**
     * Reads through the reader's callback API and returns the MapFileData of the successful
     * response; the point map it returns is already filled, so tests look points up by id.
     */
    private MapFileData readMap(String mapId) {
        Result<BaseResponse<?, MapFileData>> result = new Result<>();
        reader.getMapData(mapId, result);
        return result.ok().getData();
    }


    /**
     * Hands a fresh Result to the given editor call as its callback and returns the successful
     * response from ok(), so each test reads as a straight sequence.
     */
    private BaseResponse<?, ?> edit(java.util.function.Consumer<Result<BaseResponse<?, ?>>> call) {
        Result<BaseResponse<?, ?>> result = new Result<>();
        call.accept(result);
        return result.ok();
    }

    /**
     * Waits for the callback, requires an error rather than a success, and returns its code. The
     * tests compare that code with 300 for empty or null input and 5000 for a map the robot
     * refuses.
     */
    private int editError(java.util.function.Consumer<Result<BaseResponse<?, ?>>> call) {
        Result<BaseResponse<?, ?>> result = new Result<>();
        call.accept(result);
        result.await();
        assertNotNull("expected a failure", result.error);
        return result.error.getCode();
    }

    @Test
    public void writeMapRewritesTheFilesAndAnswersTheArchiveMd5() {
        MapFileData data = readMap(MAP_ID);
        data.getPointList().get(0).setName("Window table");
        BaseResponse<?, ?> response = edit(r -> editor.writeMap(data, r));
        File archive = new File(MapFileUtils.getMapsDir(app), MAP_ID + ".tar.gz");
        // The md5 in the response has to match the md5 of the tar.gz that the write left next to
        // the map folder.
        assertEquals(Md5Utils.getFileMD5(archive, true), response.getMapZipMd5());
        assertEquals("Window table", readMap(MAP_ID).getPointMap().get("p1").getName());
        assertTrue(heard.events.contains("written:" + MAP_ID + ":false"));

        // map.png is deleted first, so the PNG read back can only come from this write with a
        // grid. Its width of 4 matches the grid's size.
        int[][] grid = {{100, 100, 100, 100}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};
        File png = new File(MapFileUtils.getMapsDir(app), MAP_ID + "/map.png");
        png.delete();
        edit(r -> editor.writeMap(readMap(MAP_ID), grid, true, r));
        assertEquals(4, BitmapFactory.decodeFile(png.getAbsolutePath()).getWidth());

        MapFileData unwritable = readMap(MAP_ID);
        // A NaN coordinate makes the write fail. Reading back the earlier name shows that the
        // failed write left the stored map as it was.
        unwritable.getPointList().get(0).getPosition().setX(Double.NaN);
        editError(r -> editor.writeMap(unwritable, r));
        assertEquals("Window table", readMap(MAP_ID).getPointMap().get("p1").getName());
    }

    @Test
    public void deleteRemovesTheMapFromRobotAndTablet() throws Exception {
        Result<BaseResponse<?, ?>> upload = new Result<>();
        // The map is uploaded first so the robot holds it; otherwise the robot-side check after
        // the delete would prove nothing.
        UMapManager.getInstance().getUploader().uploadMapToRobot(MAP_ID, 1, false, upload);
        upload.ok();
        edit(r -> editor.deleteMap(MAP_ID, r));
        assertFalse(new File(MapFileUtils.getMapsDir(app), MAP_ID).exists());
        assertFalse(Arrays.asList(robot(MapService.Companion.get().getMapList(null))).contains(MAP_ID));
        assertTrue(heard.events.contains("deleted:" + MAP_ID + ":false"));
        // An empty map id is rejected with code 300.
        assertEquals(300, editError(r -> editor.deleteMap("", r)));
    }

    @Test
    public void useMapUploadsAChangedMapAndSetsIt() throws Exception {
        edit(r -> editor.useMap(MAP_ID, r));
        // useMap must make the map current on the robot and leave the md5 of its id JSON there.
        assertEquals(MAP_ID, robot(MapService.Companion.get().getMap(null)));
        assertNotNull(robot(MapService.Companion.get().getMapIdJsonMd5(MAP_ID)));

        installSampleMapAs(OTHER_ID, 4);
        // Request form of useMap, carrying a timeout, run against a second installed map.
        WriteRequest request = new WriteRequest.Builder().setMapId(OTHER_ID).setTimeout(300000L).build();
        edit(r -> editor.useMap(request, r));
        assertEquals(OTHER_ID, robot(MapService.Companion.get().getMap(null)));
        assertTrue(heard.events.contains("using:" + OTHER_ID + ":false"));
    }

    @Test
    public void largeMapAfterALargeMapGoesThroughTheTransitionMap() throws Exception {
        // Both maps are installed with the same argument 1000, which is what makes them the large
        // maps of the test name.
        installSampleMapAs(OTHER_ID, 1000);
        String largeId = "67f6372d-4db4-46f4-8ea8-ff9ed20b630a";
        installSampleMapAs(largeId, 1000);
        edit(r -> editor.useMap(largeId, r));
        // The transition map is removed after the first switch, so the assertion below checks that
        // the second switch brought it back.
        robot(MapService.Companion.get().deleteLogicMap(TRANSITION_ID));

        edit(r -> editor.useMap(OTHER_ID, r));
        assertEquals(OTHER_ID, robot(MapService.Companion.get().getMap(null)));
        assertTrue(Arrays.asList(robot(MapService.Companion.get().getMapList(null))).contains(TRANSITION_ID));
    }

    @Test
    public void useMapOfAMapTheRobotRefusesFails() {
        assertEquals(5000, editError(r -> editor.useMap("no-such-map", r)));
    }

    @Test
    public void upgradeMakesOldMapsVersionTwoAndTellsTheListeners() throws Exception {
        List<BaseResponse> told = new CopyOnWriteArrayList<>();
        MapUpgradeManager.getInstance().addListener(told::add);
        File folder = new File(MapFileUtils.getMapsDir(app), MAP_ID);
        // An old-format JSON without a version field, and the robot's copy deleted. After
        // upgradeMap the reader must report version 2 and the robot must hold the md5 again.
        writeMapIdJson(folder, "{\"map\":{\"nickname\":\"Old hall\",\"ownerId\":1},\"point\":{\"list\":[{\"name\":\"p1\",\"action\":\"destination\",\"x\":0.5,\"y\":0.5}]}}");
        robot(MapService.Companion.get().deleteLogicMap(MAP_ID));
        edit(r -> editor.upgradeMap(MAP_ID, true, true, r));
        assertEquals(2, (int) this.<Integer>read(r -> reader.getMapVersion(MAP_ID, r)));
        assertNotNull(robot(MapService.Companion.get().getMapIdJsonMd5(MAP_ID)));

        // MAP_ID is reset to version 1 so that the bulk upgrade below has work to do for both
        // maps.
        writeMapIdJson(folder, "{\"version\":1,\"pointList\":[{\"id\":\"p1\"}]}");
        installSampleMapAs(OTHER_ID, 4);
        writeMapIdJson(new File(MapFileUtils.getMapsDir(app), OTHER_ID), "{\"version\":1}");
        // The copied JSON is renamed after the copy's own id, so the file name matches the map it
        // belongs to.
        new File(MapFileUtils.getMapsDir(app), OTHER_ID + "/" + MAP_ID + ".json").renameTo(
                new File(MapFileUtils.getMapsDir(app), OTHER_ID + "/" + OTHER_ID + ".json"));
        edit(r -> editor.upgradeAllMaps(Arrays.asList(MAP_ID, OTHER_ID), r));
        assertEquals(2, (int) this.<Integer>read(r -> reader.getMapVersion(OTHER_ID, r)));
        assertFalse(told.isEmpty());

        writeMapIdJson(folder, "{\"version\":1,\"pointList\":[{\"id\":\"p1\"}]}");
        Result<BaseResponse<?, ?>> result = new Result<>();
        // The concurrent form answers at once with one entry per requested map id, and reports
        // completion later through the callback.
        Map<String, ?> tasks = editor.concurrentUpgradeAllMaps(Arrays.asList(MAP_ID), result);
        assertEquals(1, tasks.size());
        result.ok();
        assertEquals(2, (int) this.<Integer>read(r -> reader.getMapVersion(MAP_ID, r)));
    }

    @Test
    public void switchPalletSizeRemovesThe32GridElements() throws Exception {
        edit(r -> editor.switchPalletSize(MAP_ID, 36, r));
        assertEquals(36, (int) this.<Integer>read(r -> reader.getPalletSize(MAP_ID, r)));
        MapFileData data = readMap(MAP_ID);
        // After the switch to 36, a single point and a single path remain and the line list is
        // gone.
        assertEquals(1, data.getPointList().size());
        assertNull(data.getLineList());
        assertEquals(1, data.getPathList().size());
        assertNotNull(robot(MapService.Companion.get().getMapIdJsonMd5(MAP_ID)));
    }

    @Test
    public void switchPalletSizeOfAllMaps() throws Exception {
        installSampleMapAs(OTHER_ID, 4);
        edit(r -> editor.switchAllMapPalletSize(Arrays.asList(MAP_ID, OTHER_ID), 36, r));
        assertEquals(36, (int) this.<Integer>read(r -> reader.getPalletSize(MAP_ID, r)));
        assertEquals(36, (int) this.<Integer>read(r -> reader.getPalletSize(OTHER_ID, r)));

        // The sample map is reinstalled so that the concurrent switch starts from the original
        // pallet size rather than 36.
        installSampleMap();
        Result<BaseResponse<?, ?>> result = new Result<>();
        editor.concurrentSwitchAllMapPalletSize(Arrays.asList(MAP_ID), 36, result);
        result.ok();
        assertEquals(36, (int) this.<Integer>read(r -> reader.getPalletSize(MAP_ID, r)));
    }

    @Test
    public void switchPalletSizeRejectsBadRequests() {
        assertEquals(300, editError(r -> editor.switchPalletSize("", 36, r)));
        // A null id list is rejected with the same code 300 as an empty map id.
        assertEquals(300, editError(r -> editor.switchAllMapPalletSize(null, 36, r)));
    }

    @Test
    public void modifyMapName() {
        edit(r -> editor.modifyMapName(MAP_ID, "Main hall", (com.velrerix.umap.callback.IUMapCallback) r));
        // The new name is read back through mapInfo's map name, both for the direct form and for
        // the request form below.
        assertEquals("Main hall", readMap(MAP_ID).getMapInfo().getMapName());
        ModifyMapNameRequest request = new ModifyMapNameRequest.Builder().setMapId(MAP_ID).setNewMapName("Terrace").setTimeout(180000L).build();
        edit(r -> editor.modifyMapName(request, (com.velrerix.umap.callback.IUMapCallback) r));
        assertEquals("Terrace", readMap(MAP_ID).getMapInfo().getMapName());
        assertTrue(heard.events.stream().anyMatch(e -> e.startsWith("name:" + MAP_ID)));
    }

    @Test
    public void relocationMovesTheRobot() {
        // The response data is the robot's resulting Location. The event string carries the three
        // inputs as given.
        Location pose = (Location) edit(r -> editor.relocation(1.5f, 2.5f, 0.75f, (com.velrerix.umap.callback.IUMapCallback) r)).getData();
        assertEquals(2.5f, pose.getPosition().getY(), 0);
        assertEquals(0.75f, pose.getTheta(), 0);
        assertTrue(heard.events.contains("relocation:1.5,2.5,0.75:false"));

        // Request form of relocation; all three coordinates must come back unchanged in the
        // Location.
        RelocationRequest request = new RelocationRequest.Builder().setX(3f).setY(4f).setTheta(1f).setTimeout(60000L).build();
        BaseResponse<?, ?> response = edit(r -> editor.newRelocationTask(request, (com.velrerix.umap.callback.IUMapCallback) r));
        Location location = (Location) response.getData();
        assertEquals(3f, location.getPosition().getX(), 0);
        assertEquals(4f, location.getPosition().getY(), 0);
        assertEquals(1f, location.getTheta(), 0);
    }

    @Test
    public void removedListenersHearNothing() {
        UMapManager.getInstance().removeMapOperateListener(heard);
        edit(r -> editor.modifyMapName(MAP_ID, "Quiet hall", (com.velrerix.umap.callback.IUMapCallback) r));
        // Once the listener is removed, an edit that normally reports an event records nothing.
        assertTrue(heard.events.isEmpty());
    }
}
