/*
 * Base class for the map tests. Before each test it mounts external storage with free space,
 * starts the robot control manager and its map service, and initializes UMapManager in the owner
 * role, with a null authority and true. Helpers copy the sample map folder from the test resources
 * into the maps directory, and can rewrite its id and grid size. Library calls take a Result
 * callback and are resolved by read, which drives the main Looper until the callback fires. robot
 * instead waits on a RobotCall through a CompletableFuture, and Heard records listener events as
 * strings for assertions.
 */
package com.velrerix.umap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.velrerix.coreservice.robotcontrolsdk.RobotControlManager;
import com.velrerix.coreservice.robotcontrolsdk.service.map.RobotCall;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.listener.IMapOperatedListener;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.utils.MapFileUtils;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Sets up the owner app as the library's host does: storage mounted, the robot started, the
 * owner role set. Calls wait for their callback while driving the main Looper.
 */
public abstract class MapTestSupport {
    /**
     * Id of the sample map under /maps/ in the test resources. It is also the installed folder
     * name and the base name of the map's JSON file.
     */
    public static final String MAP_ID = "f82f823b-65f0-4c76-818d-26a222a44de8";

    protected Application app;

    @Before
    public void startOwner() {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage and registered StatFs figures (total, free and available block counts)
        // let the library see usable external storage under Robolectric.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
        // The SDK is given the application before its map service is started, and UMapManager is
        // initialized last.
        RobotControlManager.Companion.get().init(app);
        RobotControlManager.Companion.get().startMapService();
        UMapManager.getInstance().init(app, null, true);
    }

    /** Copies the sample map from the test resources into the tablet's maps folder. */
    protected File installSampleMap() {
        return installSampleFiles(MAP_ID);
    }

    private File installSampleFiles(String folderName) {
        // The copy always reads the MAP_ID resource folder, whatever folderName is. A folder
        // installed under another id therefore still holds files named after MAP_ID until
        // installSampleMapAs rewrites them.
        File target = new File(MapFileUtils.getMapsDir(app), folderName);
        FileUtils.copyFile(new File(getClass().getResource("/maps/" + MAP_ID).getFile()).getAbsolutePath(),
                target.getAbsolutePath(), false);
        return target;
    }

    /** Installs the sample map under another id, with a grid of size x size cells of 0.5 m. */
    protected File installSampleMapAs(String mapId, int size) throws Exception {
        File folder = installSampleFiles(mapId);
        // The copied JSON still carries the sample's name; it is renamed only after its text is
        // rewritten.
        File json = new File(folder, MAP_ID + ".json");
        // In both the JSON and map.umap, every MAP_ID is replaced and the exact compact text of
        // the 4 x 4 grid is replaced. For example, size 8 turns "width":4,"height":4 into
        // "width":8,"height":8, and any other spacing of that text is left unchanged.
        for (File file : new File[]{json, new File(folder, "map.umap")}) {
            String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")
                    .replace(MAP_ID, mapId).replace("\"width\":4,\"height\":4", "\"width\":" + size + ",\"height\":" + size);
            java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
        }
        // Renamed after the loop, which needs the file under its original name.
        json.renameTo(new File(folder, mapId + ".json"));
        return folder;
    }

    /** Makes one call and answers its response's data, failing when the call fails. */
    protected static <T> T read(java.util.function.Consumer<Result<BaseResponse<?, T>>> call) {
        // The Result is passed into the call and becomes the library's callback. ok then drives
        // the Looper until an answer arrives and throws AssertionError on failure, so a test fails
        // where it made the call.
        Result<BaseResponse<?, T>> result = new Result<>();
        call.accept(result);
        return result.ok().getData();
    }

    /** Replaces the sample map's "<mapId>.json" with an older format. */
    protected void writeMapIdJson(File mapFolder, String json) throws Exception {
        // Always overwrites the file named MAP_ID.json, so it targets folders installed with the
        // sample id. The text is written as UTF-8 and may be empty.
        java.nio.file.Files.write(new File(mapFolder, MAP_ID + ".json").toPath(), json.getBytes("UTF-8"));
    }

    /** Waits for the robot's one answer to a call. */
    protected static <T> T robot(RobotCall<T> call) throws Exception {
        // Whichever of the done or fail callbacks fires completes the future. get waits at most 30
        // seconds and throws TimeoutException, or ExecutionException wrapping the failure.
        CompletableFuture<T> answer = new CompletableFuture<>();
        call.done(answer::complete).fail(answer::completeExceptionally).start();
        return answer.get(30, TimeUnit.SECONDS);
    }

    /** Hears every map operation as "operation:mapId:byRemoteClient". */
    public static class Heard implements IMapOperatedListener {
        /**
         * A copy-on-write list lets events be appended from any thread while a test reads or
         * iterates it.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();

        public void onUsingMapChanged(String mapId, boolean byRemoteClient) {
            events.add("using:" + mapId + ":" + byRemoteClient);
        }

        public void onRelocationChanged(float x, float y, float theta, boolean byRemoteClient) {
            // No map id here, so a relocation to 1, 2, 3 by the local client is recorded as
            // relocation:1.0,2.0,3.0:false.
            events.add("relocation:" + x + "," + y + "," + theta + ":" + byRemoteClient);
        }

        public void onMapNameChanged(String mapId, String newMapName, String lastMd5, boolean byRemoteClient) {
            // lastMd5 is not recorded, so tests can compare only the id, the new name and the
            // origin.
            events.add("name:" + mapId + ":" + newMapName + ":" + byRemoteClient);
        }

        public void onMapDeleted(String mapId, boolean byRemoteClient) {
            events.add("deleted:" + mapId + ":" + byRemoteClient);
        }

        public void onMapWrited(String mapId, String lastMd5, boolean byRemoteClient) {
            // As with the other md5-carrying events, only the map id and the origin are kept.
            events.add("written:" + mapId + ":" + byRemoteClient);
        }

        public void onMapUploadedToRobot(String mapId, String lastMd5, boolean byRemoteClient) {
            events.add("uploaded:" + mapId + ":" + byRemoteClient);
        }
    }

    /** Records one call's outcome; await drives the main Looper until it arrives. */
    public static class Result<T> implements IUMapProgressCallback {
        /**
         * data and error are written before the volatile done, so a thread that reads done as true
         * also sees the outcome.
         */
        public volatile T data;
        public volatile CodeException error;
        /**
         * Each progress value, in the order onProgressChange reported it.
         */
        public final List<Float> progress = new ArrayList<>();
        private volatile boolean done;

        @Override
        public void onStart() {
        }

        @Override
        public void onProgressChange(com.velrerix.umap.request.BaseRequest request, float value) {
            progress.add(value);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(Object response) {
            // Unchecked cast: the response is stored as T without a check, so a wrong type
            // argument fails only where data is used.
            data = (T) response;
            done = true;
        }

        @Override
        public void onFail(CodeException e) {
            error = e;
            done = true;
        }

        public boolean answered() {
            return done;
        }

        public Result<T> await() {
            // idle runs the main Looper's pending tasks so callbacks posted to the main thread are
            // delivered. The 5 ms sleep lets other threads work, and the loop gives up after 60
            // seconds.
            long end = System.currentTimeMillis() + 60000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            // Only a missing answer throws here; a failed call returns normally with error set, so
            // tests can read its code.
            if (!done) {
                throw new AssertionError("no answer");
            }
            return this;
        }

        /** The response's data; fails with the error's code when the call failed. */
        public T ok() {
            // On failure, the code and state message go into the assertion text, for example
            // "failed with code 1003: " followed by the message.
            await();
            if (error != null) {
                throw new AssertionError("failed with code " + error.getCode() + ": " + error.getStateMsg());
            }
            return data;
        }
    }
}
