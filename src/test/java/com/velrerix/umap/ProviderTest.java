/*
 * Tests the map content provider and a client that goes through it, in one Robolectric process.
 * OwnerAppProvider wraps each provider query, update and delete so it runs with UMapManager
 * re-initialized as owner and with a separate TaskDispathcer, then restores the client's
 * dispatcher. setUp installs the sample map, registers that provider, then initializes UMapManager
 * as a client with a file-provider authority, so reader and editor calls go through the provider.
 * The query and update helpers call the ContentResolver off the main thread while driving the main
 * Looper, and the tests check the numeric codes and row counts that come back.
 */
package com.velrerix.umap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.velrerix.coreservice.robotcontrol.message.map.Location;
import com.velrerix.coreservice.robotcontrolsdk.service.map.MapService;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.umap.callback.IUMapCallback;
import com.velrerix.umap.data.Group;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.Path;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.data.Zone;
import com.velrerix.umap.module.IUMapEditor;
import com.velrerix.umap.module.IUMapReader;
import com.velrerix.umap.providers.UMapProvider;
import com.velrerix.umap.request.BaseRequest;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.request.WriteRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.task.TaskDispathcer;
import com.velrerix.umap.utils.MapFileUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.function.Supplier;

/**
 * The owner app's provider and a client app in one process: the provider stands in the owner's
 * process, so it takes the owner role before it answers; the client uses its own modules.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest extends MapTestSupport {
    private static final String FILE_AUTH = "com.velrerix.delivery.settings.umap.fileprovider";

    public static class OwnerAppProvider extends UMapProvider {
        /**
         * Static, so every OwnerAppProvider instance uses this same owner queue.
         */
        private static final TaskDispathcer OWNER_TASKS = new TaskDispathcer();

        /** The owner's process has its own role and its own task queue. */
        private <T> T asOwner(Supplier<T> answer) {
            UMapManager manager = UMapManager.getInstance();
            // Locking on the class serializes owner calls, since each re-initializes the shared
            // UMapManager singleton and swaps its taskDispathcer field. The client's dispatcher is
            // saved before init and restored in finally even if answer throws. The init itself is
            // not reversed, so the manager stays in the owner role afterwards.
            synchronized (OwnerAppProvider.class) {
                TaskDispathcer clientTasks = manager.taskDispathcer;
                // A null authority and true are the same owner settings MapTestSupport.startOwner
                // uses.
                manager.init(getContext(), null, true);
                manager.taskDispathcer = OWNER_TASKS;
                try {
                    return answer.get();
                } finally {
                    manager.taskDispathcer = clientTasks;
                }
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each of the three provider entry points is wrapped the same way, so the superclass
            // answers in the owner role.
            return asOwner(() -> super.query(uri, projection, selection, args, order));
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return asOwner(() -> super.update(uri, values, selection, args));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return asOwner(() -> super.delete(uri, selection, args));
        }
    }

    private IUMapReader client;
    private IUMapEditor clientEditor;
    private final Gson gson = new Gson();

    @Before
    public void setUp() {
        // The sample is installed and the provider registered under UMapProvider.HOST before the
        // manager is switched to the client role. The reader and editor are fetched after that
        // init, so they are the client's modules.
        installSampleMap();
        Robolectric.setupContentProvider(OwnerAppProvider.class, UMapProvider.HOST);
        UMapManager.getInstance().init(app, FILE_AUTH, false);
        client = UMapManager.getInstance().getReader();
        clientEditor = UMapManager.getInstance().getEditor();
    }


    /** Runs a provider call off the main thread while the main Looper is driven. */
    private <T> T offMain(Supplier<T> call) throws Exception {
        // The resolver call blocks, so it runs on the common fork-join pool while this thread
        // keeps idling the main Looper and any work posted there can run. get then returns the
        // answer, or throws ExecutionException if the call threw.
        Future<T> answer = CompletableFuture.supplyAsync(call);
        long end = System.currentTimeMillis() + 60000;
        while (!answer.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer.get();
    }

    private JSONObject query(String path, Object request) throws Exception {
        // The request travels as the selection string. A String is passed unchanged, so empty or
        // malformed text can be sent; anything else is serialized with Gson.
        Cursor cursor = offMain(() -> app.getContentResolver().query(Uri.withAppendedPath(UMapProvider.HOST_URI, path),
                null, request instanceof String ? (String) request : gson.toJson(request), null, null));
        // A null cursor or an empty one yields null instead of a JSON object.
        if (cursor == null || !cursor.moveToNext()) {
            return null;
        }
        // The first row's KEY_RESPONSE column holds a JSON object with a code, plus data on a
        // successful read.
        return new JSONObject(cursor.getString(cursor.getColumnIndex(UMapProvider.KEY_RESPONSE)));
    }

    private int update(String path, Object request) throws Exception {
        // No ContentValues are sent; the JSON request is again the selection, and the int is the
        // provider's answer.
        return offMain(() -> app.getContentResolver().update(Uri.withAppendedPath(UMapProvider.HOST_URI, path),
                null, gson.toJson(request), null));
    }

    private static BaseRequest mapRequest(String mapId) {
        // A bare request for one map id with a 300000 ms timeout. An empty id is used below to
        // draw the 300 and -1 answers.
        return new BaseRequest.Builder().setMapId(mapId).setTimeout(300000L).build();
    }

    @Test
    public void clientReaderReadsThroughTheProviderAndTheFileProvider() throws Exception {
        // The explicit type argument fixes T, which the lambda alone does not determine.
        MapFileData data = this.<MapFileData>read(r -> client.getMapData(MAP_ID, r));
        assertEquals(4, data.getPointList().size());
        // The image path is a content URI under FILE_AUTH. Opening it through the file provider
        // decodes a bitmap 4 pixels wide, the sample image's width.
        String imageUri = data.getMapImgProviderPath();
        assertTrue(imageUri, imageUri.startsWith("content://" + FILE_AUTH + "/maps/" + MAP_ID));
        assertEquals(4, BitmapFactory.decodeFileDescriptor(FileUtils.getFileProviderDescriptor(app, imageUri)).getWidth());
        // The provider's asOwner leaves UMapManager initialized as owner, so the client role is
        // set again before getMapImagePath is expected to give a content URI.
        UMapManager.getInstance().init(app, FILE_AUTH, false);
        assertTrue(client.getMapImagePath(MAP_ID).startsWith("content://" + FILE_AUTH));

        assertEquals("Sample", this.<MapInfo>read(r -> client.getMapInfo(MAP_ID, r)).getMapName());
        assertEquals(4, this.<List<Point>>read(r -> client.getPoints(MAP_ID, r)).size());
        // Only one sample point has type charge.
        assertEquals(1, this.<List<Point>>read(r -> client.getPointsByType(MAP_ID, new String[]{"charge"}, r)).size());
        assertEquals("Charger", this.<Point>read(r -> client.getPointById(MAP_ID, "charger-1", r)).getName());
        assertEquals("p4", this.<List<Point>>read(r -> client.getQrCodes(MAP_ID, r)).get(0).getExternalId());
        assertEquals("Table 1", ((Point) this.<List<Group>>read(r -> client.getGroups(MAP_ID, r)).get(0).getPointList().get(0)).getName());
        assertEquals(3, this.<List<Path>>read(r -> client.getRoutes(MAP_ID, r)).get(0).getPointList().size());
        assertEquals("Route 1", this.<Path>read(r -> client.getRoute(MAP_ID, "r1", r)).getName());
        assertEquals("t1", this.<List<Path>>read(r -> client.getTracks(MAP_ID, r)).get(0).getExternalId());
        assertEquals("w1", this.<List<Path>>read(r -> client.getVirtualWalls(MAP_ID, r)).get(0).getExternalId());
        assertEquals(3, this.<List<Zone>>read(r -> client.getZones(MAP_ID, r)).get(0).getPointList().size());
        // Here 32 is the length of a hex MD5; the two 32s that follow are the sample's pallet
        // size.
        assertEquals(32, this.<String>read(r -> client.getMapMd5(MAP_ID, r)).length());
        assertEquals(32, this.<MapFileData.Extras>read(r -> client.getMapExtras(MAP_ID, r)).getPalletSize());
        assertEquals(2, (int) this.<Integer>read(r -> client.getMapVersion(MAP_ID, r)));
        assertEquals(32, (int) this.<Integer>read(r -> client.getPalletSize(MAP_ID, r)));
        assertTrue(this.<Boolean>read(r -> client.isPointOnRoadNetwork(MAP_ID, "p1", r)));
    }

    @Test
    public void clientEditorEditsThroughTheProvider() throws Exception {
        Result<BaseResponse<?, ?>> rename = new Result<>();
        // The Result is handed over as an IUMapCallback; ok waits and fails the test on an error.
        clientEditor.modifyMapName(MAP_ID, "Client hall", (IUMapCallback) rename);
        rename.ok();
        assertEquals("Client hall", this.<MapInfo>read(r -> client.getMapInfo(MAP_ID, r)).getMapName());

        Result<BaseResponse<?, ?>> use = new Result<>();
        clientEditor.useMap(MAP_ID, (IUMapCallback) use);
        use.ok();
        // The robot's current map, asked directly through MapService, must now be the sample id.
        assertEquals(MAP_ID, robot(MapService.Companion.get().getMap(null)));

        Result<BaseResponse<?, ?>> relocate = new Result<>();
        clientEditor.relocation(1f, 2f, 3f, (IUMapCallback) relocate);
        relocate.ok();

        Result<BaseResponse<?, ?>> delete = new Result<>();
        clientEditor.deleteMap(MAP_ID, (IUMapCallback) delete);
        delete.ok();
        // Deleting through the provider removes the map folder from the maps directory.
        assertFalse(new File(MapFileUtils.getMapsDir(app), MAP_ID).exists());
    }

    @Test
    public void clientEditorRefusesWhatOnlyTheOwnerDoes() {
        // Writing, upgrading and switching pallet size each fail for the client with code 3. await
        // is used instead of ok so the error can be read instead of thrown.
        Result<BaseResponse<?, ?>> write = new Result<>();
        clientEditor.writeMap(new MapFileData(), (IUMapCallback) write);
        assertEquals(3, write.await().error.getCode());
        Result<BaseResponse<?, ?>> upgrade = new Result<>();
        clientEditor.upgradeMap(MAP_ID, false, false, (IUMapCallback) upgrade);
        assertEquals(3, upgrade.await().error.getCode());
        Result<BaseResponse<?, ?>> pallet = new Result<>();
        clientEditor.switchPalletSize(MAP_ID, 36, (IUMapCallback) pallet);
        assertEquals(3, pallet.await().error.getCode());
    }

    @Test
    public void queryAnswersEachPathAsJson() throws Exception {
        // This read type answers code 0 with data 32.
        ReadRequest read = new ReadRequest.Builder().setMapId(MAP_ID).setReadType(32768).setTimeout(300000L).build();
        JSONObject answer = query(UMapProvider.PATH_READ, read);
        assertEquals(0, answer.getInt("code"));
        assertEquals(32, answer.getInt("data"));
        // Upgrading through query and an unknown path both answer 6. An empty id answers 300 for
        // delete, as does an empty selection for read. Unknown maps answer 1003 for read and 2003
        // for download, and text that is not JSON answers 3.
        assertEquals(6, query(UMapProvider.PATH_UPGRADE_MAP, mapRequest(MAP_ID)).getInt("code"));
        assertEquals(6, query("no_such_path", mapRequest(MAP_ID)).getInt("code"));
        assertEquals(300, query(UMapProvider.PATH_DELETE, mapRequest("")).getInt("code"));
        assertEquals(1003, query(UMapProvider.PATH_READ, new ReadRequest.Builder().setMapId("no-such-map").setTimeout(300000L).build()).getInt("code"));
        assertEquals(2003, query(UMapProvider.PATH_DOWNLOAD, mapRequest("no-such-map")).getInt("code"));
        assertEquals(300, query(UMapProvider.PATH_READ, "").getInt("code"));
        assertEquals(3, query(UMapProvider.PATH_READ, "{not json").getInt("code"));
    }

    @Test
    public void aReadGrantsTheClientReadOnly() {
        List<Integer> granted = new java.util.ArrayList<>();
        // The wrapper records the flags of each grantUriPermission call instead of granting. With
        // the two booleans true and false, five grants are made, each carrying only the read flag.
        android.content.Context owner = new android.content.ContextWrapper(app) {
            @Override
            public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
                granted.add(modeFlags);
            }
        };
        assertTrue(MapFileUtils.generateMapFolderPermission(owner, MAP_ID, "com.client", FILE_AUTH, true, false));
        assertEquals(5, granted.size());
        assertTrue(granted.stream().allMatch(flags -> flags == android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    @Test
    public void updateAndDeleteAnswerOneOrMinusOne() throws Exception {
        // Read through the client first, so the write request carries the map's full data.
        MapFileData data = this.<MapFileData>read(r -> client.getMapData(MAP_ID, r));
        // update answers 1 when the operation succeeds and -1 when it fails, for example -1 for an
        // unknown or an empty map id.
        assertEquals(1, update(UMapProvider.PATH_WRITE, new WriteRequest.Builder().setMapFileData(data).setTimeout(180000L).build()));
        assertEquals(1, update(UMapProvider.PATH_UPLOAD, new UploadRequest.Builder().setMapId(MAP_ID).setOwnerId(1).setTimeout(300000L).build()));
        assertEquals(1, update(UMapProvider.PATH_DOWNLOAD, mapRequest(MAP_ID)));
        assertEquals(1, update(UMapProvider.PATH_USE_MAP, mapRequest(MAP_ID)));
        assertEquals(-1, update(UMapProvider.PATH_USE_MAP, mapRequest("no-such-map")));
        assertEquals(1, update(UMapProvider.PATH_MODIFY_MAP_NAME, new com.velrerix.umap.request.ModifyMapNameRequest.Builder()
                .setMapId(MAP_ID).setNewMapName("Updated hall").setTimeout(180000L).build()));
        assertEquals(-1, update(UMapProvider.PATH_MODIFY_MAP_NAME, mapRequest("no-such-map")));
        assertEquals(1, update(UMapProvider.PATH_RELOCATION, new com.velrerix.umap.request.RelocationRequest.Builder()
                .setX(1f).setY(1f).setTheta(0f).setTimeout(60000L).build()));
        assertEquals(-1, update(UMapProvider.PATH_DELETE, mapRequest("")));
        // The real map is deleted only after every update that still needs it.
        assertEquals(1, update(UMapProvider.PATH_DELETE, mapRequest(MAP_ID)));
        // delete answers -1 for an empty id and 1 for an id with no folder, so deleting an absent
        // map counts as success. A delete sent to READ_URI answers -1 even for the real map id.
        assertEquals(-1, (int) offMain(() -> app.getContentResolver().delete(UMapProvider.DELETE_URI, gson.toJson(mapRequest("")), null)));
        assertEquals(1, (int) offMain(() -> app.getContentResolver().delete(UMapProvider.DELETE_URI, gson.toJson(mapRequest("gone-map")), null)));
        assertEquals(-1, (int) offMain(() -> app.getContentResolver().delete(UMapProvider.READ_URI, gson.toJson(mapRequest(MAP_ID)), null)));
    }
}
