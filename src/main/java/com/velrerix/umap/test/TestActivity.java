/*
 * Drives a map SDK from a screen of buttons, where one shared click listener picks an action by
 * view id and each action sends one request or a burst of requests for hard-coded map ids. Reads,
 * queries and edits go through the reader, editor, downloader and uploader that UMapManager hands
 * out. Their onStart, onSuccess and onFail callbacks mostly just log, and progress callbacks also
 * log whether they run on the main thread. The state shared across actions is the map data from
 * the last full read and the bitmap decoded from its image: a read stores both, and a later write
 * encodes the bitmap and sends it with the stored data. onCreate initialises the robot control
 * service and UMapManager before any button is wired, and onDestroy recycles the bitmap.
 */
package com.velrerix.umap.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velrerix.coreservice.robotcontrolsdk.RobotControlManager;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.delivery.common.utils.ThreadUtils;
import com.velrerix.umap.R;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapCallback;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.Group;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.MapInfo;
import com.velrerix.umap.data.Path;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.request.DownloadRequest;
import com.velrerix.umap.request.ReadRequest;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.utils.MapEncoder;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.ZipUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.util.List;

/**
 * Both fields are reached from the main thread and from worker threads; the activity instance
 * itself is the lock that guards the bitmap.
 */
public class TestActivity extends AppCompatActivity {

    /**
     * The image decoded from the last full read whose path was not empty, or null if the decode
     * failed. showMapImg replaces it and doWriteAllInner encodes it, both inside
     * synchronized(this). recycleBitmap only recycles it, so showMapImg sets the field to null
     * itself right after the call.
     */
    Bitmap bitmap;
    /**
     * Set in doReadAllInner's onSuccess and passed to writeMap by doWriteAllInner, so a read must
     * succeed before a write carries map data. A successful read whose data is null sets this back
     * to null, clearing any earlier result.
     */
    MapFileData readedMapData;


    /**
     * Starts the robot control manager with the application context and its map service, then sets
     * the layout and initialises UMapManager with this activity, a fixed string and false, all
     * before any button is wired. Every button shares one listener, so a new button needs both a
     * branch in onClick and a setOnClickListener call below.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        RobotControlManager.Companion.get().init(context);
        RobotControlManager.Companion.get().startMapService();


        // The buttons are only found once this layout is set, so this call stays ahead of every
        // findViewById below.
        setContentView(R.layout.umap_sdk_activity_test);
        UMapManager.getInstance().init(this, "com.velrerix.delivery.settings.umap.fileprovider", false);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The if-else chain stops at the first matching id; an id with no branch falls
                // through and the click does nothing.
                int id = v.getId();
                if (id == R.id.btn_zip) {
                    doZip();
                } else if (id == R.id.btn_unzip) {
                    doUnZip();
                } else if (id == R.id.btn_read_all) {
                    doReadAll();
                } else if (id == R.id.btn_write_all) {
                    doWriteAll();
                } else if (id == R.id.btn_download) {
                    doDownload();
                } else if (id == R.id.btn_upload) {
                    doUpload();
                } else if (id == R.id.btn_delete) {
                    doDelete();
                } else if (id == R.id.btn_upgrade) {
                    doUpgrade();
                } else if (id == R.id.btn_get_map_info) {
                    doGetMapInfo();
                } else if (id == R.id.btn_get_points) {
                    doGetPoints();
                } else if (id == R.id.btn_get_points_by_type) {
                    doGetPointByType();
                } else if (id == R.id.btn_get_point) {
                    doGetPointById();
                } else if (id == R.id.btn_get_groups) {
                    getGroups();
                } else if (id == R.id.btn_get_routes) {
                    getRoutes();
                } else if (id == R.id.btn_get_route) {
                    getRoute();
                } else if (id == R.id.btn_get_md5) {
                    getMapMd5();
                } else if (id == R.id.btn_get_extras) {
                    getExtras();
                } else if (id == R.id.btn_get_version) {
                    getVersion();
                } else if (id == R.id.btn_get_pallet) {
                    getPalletSize();
                } else if (id == R.id.btn_set_map) {
                    setMap();
                } else if (id == R.id.btn_point_on_road) {
                    isPointOnRoadNetwork();
                }
            }
        };
        // Each id registered here needs its own branch in onClick, or its clicks reach the
        // listener and are ignored.
        findViewById(R.id.btn_zip).setOnClickListener(clickListener);
        findViewById(R.id.btn_unzip).setOnClickListener(clickListener);

        findViewById(R.id.btn_read_all).setOnClickListener(clickListener);
        findViewById(R.id.btn_write_all).setOnClickListener(clickListener);
        findViewById(R.id.btn_download).setOnClickListener(clickListener);
        findViewById(R.id.btn_upload).setOnClickListener(clickListener);
        findViewById(R.id.btn_delete).setOnClickListener(clickListener);
        findViewById(R.id.btn_upgrade).setOnClickListener(clickListener);
        findViewById(R.id.btn_get_map_info).setOnClickListener(clickListener);
        findViewById(R.id.btn_get_points).setOnClickListener(clickListener);
        findViewById(R.id.btn_get_points_by_type).setOnClickListener(clickListener);
        findViewById(R.id.btn_get_point).setOnClickListener(clickListener);

        findViewById(R.id.btn_get_groups).setOnClickListener(clickListener);
        findViewById(R.id.btn_get_routes).setOnClickListener(clickListener);
        findViewById(R.id.btn_get_route).setOnClickListener(clickListener);
        findViewById(R.id.btn_get_md5).setOnClickListener(clickListener);
        findViewById(R.id.btn_get_extras).setOnClickListener(clickListener);
        findViewById(R.id.btn_get_version).setOnClickListener(clickListener);
        findViewById(R.id.btn_get_pallet).setOnClickListener(clickListener);
        findViewById(R.id.btn_set_map).setOnClickListener(clickListener);
        findViewById(R.id.btn_point_on_road).setOnClickListener(clickListener);
    }

    /**
     * Hands the folder named by a fixed map id under the maps directory to ZipUtils.tarGz on a
     * worker thread and only logs the boolean result. For a maps directory D the path is D, a
     * separator, then the map id with no extension; the null second argument is passed as it is.
     */
    private void doZip() {
        File dir = MapFileUtils.getMapsDir(this);
        // dir is resolved on the calling thread and captured by the Runnable, so the worker only
        // joins strings.
        LogUtils.d("doZip dir = " + dir.getAbsolutePath());
        String mapId = "b4daba66-530b-4e4b-b60b-696c16eb8950";
        ThreadUtils.INSTANCE.runInThread(new Runnable() {
            @Override
            public void run() {
                boolean result = ZipUtils.tarGz(dir + File.separator + mapId, null);
                LogUtils.d(" TestActivity doZip result: " + result);
            }
        });
    }

    /**
     * Uses the same map id as doZip with .tar.gz appended, so for maps directory D the path is
     * D/<map id>.tar.gz, doZip's input plus that suffix. ZipUtils.unTarGz runs on a worker thread
     * and its boolean result is only logged.
     */
    private void doUnZip() {
        File dir = MapFileUtils.getMapsDir(this);
        LogUtils.d("doUnZip dir = " + dir.getAbsolutePath());
        String mapId = "b4daba66-530b-4e4b-b60b-696c16eb8950";
        ThreadUtils.INSTANCE.runInThread(new Runnable() {
            @Override
            public void run() {
                boolean result = ZipUtils.unTarGz(dir + File.separator + mapId + ".tar.gz", null);
                LogUtils.d(" TestActivity doUnZip result: " + result);
            }
        });
    }

    /**
     * The null and isRecycled checks make a call with no bitmap, or a second call on the same
     * bitmap, do nothing. The field still points at the recycled object afterwards.
     */
    private void recycleBitmap()
    {
        if(bitmap!=null&&!bitmap.isRecycled())
        {
            bitmap.recycle();
        }
    }

    /**
     * An empty or null path leaves the current image and view unchanged. Runs on the main thread,
     * so the view never draws a bitmap that was recycled before its replacement is set.
     */
    private void showMapImg(String path)
    {
        LogUtils.d("doReadAll showMapImg path: " + path);
        // Off the main thread the method reposts itself with the same path and returns, so the
        // recycle, decode and view update below always happen on the main thread.
        if(!ThreadUtils.INSTANCE.isInMain())
        {
            ThreadUtils.INSTANCE.runInMain(() -> showMapImg(path));
            return;
        }
        if(!TextUtils.isEmpty(path)) {
            // The descriptor is resolved before the lock is taken; only the recycle-and-decode
            // swap is guarded.
            FileDescriptor fis = FileUtils.getFileProviderDescriptor(TestActivity.this,path);
            // The old image is recycled before the field is replaced, so at most one decoded
            // bitmap is held at a time. A write encodes the field, so both hold its lock.
            synchronized (this) {
                recycleBitmap();
                // Cleared before decoding, so if decodeFileDescriptor throws, the field ends up
                // null instead of still pointing at the image recycled one line above.
                bitmap = null;
                try {
                    // BitmapFactory returns null when the stream cannot be decoded, and
                    // showMapImgOnUiThread then clears the ImageView.
                    bitmap = BitmapFactory.decodeFileDescriptor(fis);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            // The field is read after the lock is released; because this code already runs on the
            // main thread, the call sets the ImageView directly without reposting.
            showMapImgOnUiThread(bitmap);
        }
    }

    /**
     * Reposts itself to the main thread when called elsewhere. The posted Runnable captures the
     * argument, not the field, so a later swap in showMapImg does not change which bitmap this
     * call shows.
     */
    private void showMapImgOnUiThread(Bitmap bitmap)
    {
        if(!ThreadUtils.INSTANCE.isInMain())
        {
            ThreadUtils.INSTANCE.runInMain(new Runnable() {
                @Override
                public void run() {
                    showMapImgOnUiThread(bitmap);
                }
            });
            return;
        }
        // A null bitmap clears the view, which may still hold the recycled one.
        ImageView iv = findViewById(R.id.iv_test);
        iv.setImageBitmap(bitmap);
    }

    /**
     * How many concurrent writes doWriteAll starts; at 1 it starts a single task with index 0.
     * doReadAll does not use it.
     */
    private static final int MAX=1;
    /**
     * Starts one read, tagged with index 1 in its logs.
     */
    private void doReadAll() {
        doReadAllInner(1);
    }

    /**
     * Asks the reader for the full data of a fixed map id. On success it logs the whole response
     * as JSON, stores the data for later writes and shows the map image. On failure it logs only
     * code and message, and readedMapData and the bitmap stay as they were.
     */
    private void doReadAllInner(int index) {
        String mapId = "a4604b55-2c0c-432d-9401-e48fae79f772";

        LogUtils.d("UMapManager", " TestActivity doReadAll index: " + index);
        UMapManager.getInstance().getReader().getMapData(mapId, new IUMapCallback<BaseResponse<ReadRequest, MapFileData>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity doReadAll onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, MapFileData> response) {
                // serializeNulls keeps null fields in the logged JSON, so a missing value is
                // printed as null instead of being dropped; each callback builds its own Gson.
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonStr = gson.toJson(response);
                LogUtils.d("UMapManager"," TestActivity doReadAll index: " + index + "; " + "onSuccess: " + jsonStr);
                // A null response changes nothing: neither readedMapData nor the image is touched.
                if (response != null) {
                    MapFileData logicMapData = response.getData();
                    readedMapData = logicMapData;
                    if (logicMapData != null) {
                        String path = logicMapData.getMapImgPath();
                        // When UMapManager reports isProviderOwner, the provider path replaces the
                        // plain image path. showMapImg ignores an empty path and moves itself to
                        // the main thread, so this callback may run on any thread.
                        if(UMapManager.getInstance().isProviderOwner()) {
                            path = logicMapData.getMapImgProviderPath();
                        }
                        showMapImg(path);
                    }
                }
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity doReadAll onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Each iteration copies i into its own local so every Runnable logs the index it was started
     * with. Every write runs on its own worker thread.
     */
    private void doWriteAll() {
        for (int i = 0; i < MAX; i++) {
            int index = i;
            ThreadUtils.INSTANCE.runInThread(new Runnable() {
                @Override
                public void run() {
                    doWriteAllInner(index);
                }
            });
        }
    }

    /**
     * Encodes the current bitmap and passes it, with the data from the last read, to the editor's
     * writeMap. The image is marked for writing only when encoding gives a non-empty array and a
     * read has stored data; otherwise writeMap still runs, with setImg false. Example: before any
     * read, readedMapData is null, so setImg stays false even if encoding returns rows.
     */
    private void doWriteAllInner(int index) {
        String mapId = "67f6372d-4db4-46f4-8ea8-ff9ed20b630a";
        LogUtils.d(" TestActivity doWriteAllInner index: " + index);
        MapFileUtils.generateMapImagePath(this, mapId);
        boolean setImg = false;
        // If the encode throws, the assignment never happens, so the catch leaves mapImageData
        // null and setImg false when writeMap is called.
        int[][] mapImageData = null;
        try {
          // The lock covers only the encode; the check on readedMapData and the writeMap call
          // below run without it.
          synchronized (this) {
              mapImageData   = MapEncoder.bitmapToMapData(bitmap);
          }
          // length > 0 rejects an empty outer array only; the inner rows are not checked.
          if(mapImageData != null && mapImageData.length >0 && readedMapData!=null)
          {
              setImg = true;
          }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // readedMapData and mapImageData may each be null here and are passed unchanged.
        UMapManager.getInstance().getEditor().writeMap(readedMapData, mapImageData, setImg, new IUMapCallback<BaseResponse>() {
            @Override
            public void onStart() {
                LogUtils.d("doWriteAllInner onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse response) {
                LogUtils.d(" TestActivity  doWriteAllInner index: " + index + "; " + "onSuccess: " + response.getData());
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d(" TestActivity doWriteAllInner onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Starts ten downloads of the same map id at once, each on its own worker thread with index 0
     * to 9 copied into a local for its logs.
     */
    private void doDownload() {
        for (int i = 0; i < 10; i++) {
            int index = i;
            ThreadUtils.INSTANCE.runInThread(new Runnable() {
                @Override
                public void run() {
                    doDownloadInner(index);
                }
            });
        }
    }

    private void doDownloadInner(int index) {
        String mapId = "67f6372d-4db4-46f4-8ea8-ff9ed20b630a";
        LogUtils.d("UMapManager"," TestActivity doDownloadInner index: " + index);
        // The progress callback logs the float value it receives unchanged, together with whether
        // it is running on the main thread.
        UMapManager.getInstance().getDownloader().downloadFromRobot(mapId, new IUMapProgressCallback<DownloadRequest, BaseResponse<DownloadRequest, Boolean>>() {

            @Override
            public void onProgressChange(DownloadRequest request, float process) {
                LogUtils.d("UMapManager"," TestActivity doDownloadInner onProgressChange process: " + process
                +", isInMain: " + ThreadUtils.INSTANCE.isInMain()
                );
            }

            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity doDownloadInner onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse response) {
                LogUtils.d("UMapManager"," TestActivity doDownloadInner index: " + index + "; " + "onSuccess: " + response.getData());
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity doDownloadInner onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Uploads three fixed map ids in order, ten requests each, thirty in all. Unlike doDownload
     * these calls are made on the calling thread, which is the main thread when a click starts
     * them.
     */
    protected void doUpload() {
        doUpload("67f6372d-4db4-46f4-8ea8-ff9ed20b630a");
        doUpload("945fdce9060d43f99511687a3346e016-1705112298336-19127");
        doUpload("b22b19b2-4314-42c0-a041-0a87e1de8d4f");
    }

    /**
     * Issues ten uploads of one map id back to back with indices 0 to 9; every log line carries
     * both index and map id, which tells the three batches apart.
     */
    protected void doUpload(String mapId) {
        for (int i = 0; i < 10; i++) {
            int index = i;
            doUploadInner(index, mapId);

        }
    }

    /**
     * Sends one upload with owner id 56 and usingMap false, both passed as they are. Success and
     * failure log index and map id, and progress logs whether its callback is on the main thread.
     */
    private void doUploadInner(int index, String mapId) {
        int ownerId = 56;
        boolean usingMap=false;
        LogUtils.d("UMapManager"," TestActivity doUploadInner index: " + index + "; mapId: " + mapId);
        UMapManager.getInstance().getUploader().uploadMapToRobot(mapId, ownerId, usingMap,
                new IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>>() {
            @Override
            public void onProgressChange(UploadRequest request, float process) {
                LogUtils.d("UMapManager"," TestActivity doUploadInner onProgressChange process: " + process
                        +", isInMain: " + ThreadUtils.INSTANCE.isInMain()
                );
            }

            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity doUploadInner onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse response) {
                LogUtils.d("UMapManager"," TestActivity doUploadInner index: " + index + "; mapId: " + mapId + "; " + "onSuccess: " + response.getData());
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity doUploadInner onFail index: " + index + "; mapId: " + mapId
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * The loop runs exactly once, so this starts a single delete with index 0 on a worker thread.
     */
    public void doDelete() {
        for (int i = 0; i < 1; i++) {
            int index = i;
            ThreadUtils.INSTANCE.runInThread(new Runnable() {
                @Override
                public void run() {
                    doDeleteInner(index);
                }
            });
        }
    }

    /**
     * Asks the editor to delete a fixed map id, the same one doUpload sends second, and only logs
     * the outcome.
     */
    public void doDeleteInner(int index) {
        String mapId = "945fdce9060d43f99511687a3346e016-1705112298336-19127";

        LogUtils.d("UMapManager"," doUploadInner index: " + index);
        UMapManager.getInstance().getEditor().deleteMap(mapId, new IUMapCallback<BaseResponse>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity doDeleteInner onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse response) {
                LogUtils.d("UMapManager"," TestActivity doDeleteInner index: " + index + "; " + "onSuccess: " + response.getData());
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity doDeleteInner onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Calls upgradeMap for a fixed map id with true and then false, passed as they are, on the
     * calling thread; index is always 0 and only appears in the logs.
     */
    private void doUpgrade() {
        String mapId = "67f6372d-4db4-46f4-8ea8-ff9ed20b630a";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity doUpgrade index: " + index);

        UMapManager.getInstance().getEditor().upgradeMap(mapId, true,false, new IUMapCallback<BaseResponse>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity doUpgrade onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse response) {
                LogUtils.d("UMapManager"," TestActivity doUpgrade index: " + index + "; " + "onSuccess: " + response.getData());
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity doUpgrade onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Fetches map info for a fixed map id and logs the whole response as JSON with nulls kept. The
     * point, group, route, md5, extras and version queries below use the same map id.
     */
    public void doGetMapInfo() {
        String mapId = "f82f823b-65f0-4c76-818d-26a222a44de8";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity doGetMapInfo index: " + index);
        UMapManager.getInstance().getReader().getMapInfo(mapId, new IUMapCallback<BaseResponse<ReadRequest, MapInfo>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity doGetMapInfo onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, MapInfo> response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonStr = gson.toJson(response);
                LogUtils.d("UMapManager"," TestActivity doGetMapInfo " + " onSuccess: " + jsonStr);
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity doGetMapInfo onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Fetches all points of the map and logs the list as JSON; a null or empty list is printed as
     * such.
     */
    private void doGetPoints() {
        String mapId = "f82f823b-65f0-4c76-818d-26a222a44de8";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity doGetPoints index: " + index);
        UMapManager.getInstance().getReader().getPoints(mapId, new IUMapCallback<BaseResponse<ReadRequest, List<Point>>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity doGetPoints onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, List<Point>> response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonStr = gson.toJson(response);
                LogUtils.d("UMapManager"," TestActivity doGetPoints " + " onSuccess: " + jsonStr);
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity doGetPoints onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Filters points by a one-element type array holding anchor_point, passed to getPointsByType
     * as it is, and logs the matches as JSON.
     */
    private void doGetPointByType() {
        String mapId = "f82f823b-65f0-4c76-818d-26a222a44de8";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity doGetPoints index: " + index);
        String[] types = new String[]{"anchor_point"};
        UMapManager.getInstance().getReader().getPointsByType(mapId, types, new IUMapCallback<BaseResponse<ReadRequest, List<Point>>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity doGetPointByType onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, List<Point>> response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonStr = gson.toJson(response);
                LogUtils.d("UMapManager"," TestActivity doGetPointByType " + " onSuccess: " + jsonStr);
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity doGetPointByType onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Looks up one point by an id string passed verbatim, commas and empty trailing fields
     * included, and logs the result as JSON.
     */
    private void doGetPointById() {
        String mapId = "f82f823b-65f0-4c76-818d-26a222a44de8";
        String pointId = "be97af1d-2b9d-4f98-9f45-eaa253f109d5,1300,,";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity doGetPoints index: " + index);
        UMapManager.getInstance().getReader().getPointById(mapId, pointId, new IUMapCallback<BaseResponse<ReadRequest, Point>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity doGetPointById onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, Point> response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonStr = gson.toJson(response);
                LogUtils.d("UMapManager"," TestActivity doGetPointById " + " onSuccess: " + jsonStr);
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity doGetPointById onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Fetches the map's groups and logs them as JSON; index is fixed at 0 and only appears in the
     * logs.
     */
    private void getGroups() {
        String mapId = "f82f823b-65f0-4c76-818d-26a222a44de8";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity doGetPoints index: " + index);
        UMapManager.getInstance().getReader().getGroups(mapId, new IUMapCallback<BaseResponse<ReadRequest, List<Group>>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity getGroups onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, List<Group>> response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonStr = gson.toJson(response);
                LogUtils.d("UMapManager"," TestActivity getGroups " + " onSuccess: " + jsonStr);
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity getGroups onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Fetches all routes, typed as a list of Path, and logs them as JSON.
     */
    private void getRoutes() {
        String mapId = "f82f823b-65f0-4c76-818d-26a222a44de8";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity getRoutes index: " + index);
        UMapManager.getInstance().getReader().getRoutes(mapId, new IUMapCallback<BaseResponse<ReadRequest, List<Path>>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity getRoutes onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, List<Path>> response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonStr = gson.toJson(response);
                LogUtils.d("UMapManager"," TestActivity getRoutes " + " onSuccess: " + jsonStr);
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity getRoutes onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Fetches one route by a fixed route id on the same map and logs it as JSON.
     */
    private void getRoute() {
        String mapId = "f82f823b-65f0-4c76-818d-26a222a44de8";
        String routeId="5c19aee2a537450994e5318d104ef2d9-1702297433899-3802";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity getRoutes index: " + index);
        UMapManager.getInstance().getReader().getRoute(mapId, routeId,new IUMapCallback<BaseResponse<ReadRequest, Path>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity getRoute onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, Path> response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonStr = gson.toJson(response);
                LogUtils.d("UMapManager"," TestActivity getRoute " + " onSuccess: " + jsonStr);
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity getRoute onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Fetches the map's md5 as a string; onSuccess checks for a null response and logs null in
     * that case instead of calling getData.
     */
    private void getMapMd5() {
        String mapId = "f82f823b-65f0-4c76-818d-26a222a44de8";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity getMapMd5 index: " + index);
        UMapManager.getInstance().getReader().getMapMd5(mapId, new IUMapCallback<BaseResponse<ReadRequest, String>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity getMapMd5 onStart: ");
                }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, String> response) {
                LogUtils.d("UMapManager"," TestActivity getMapMd5 " + " onSuccess: " + (response==null? null:response.getData()));
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity getMapMd5 onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Fetches the extras as MapFileData.Extras, a nested type of the data a full read returns, and
     * logs them as JSON.
     */
    private void getExtras() {
        String mapId = "f82f823b-65f0-4c76-818d-26a222a44de8";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity getExtras index: " + index);
        UMapManager.getInstance().getReader().getMapExtras(mapId, new IUMapCallback<BaseResponse<ReadRequest, MapFileData.Extras>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity getExtras onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, MapFileData.Extras> response) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                String jsonStr = gson.toJson(response);
                LogUtils.d("UMapManager"," TestActivity getExtras " + " onSuccess: " + jsonStr);
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity getExtras onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Fetches the map version as an Integer and logs it, printing null for a null response.
     */
    private void getVersion() {
        String mapId = "f82f823b-65f0-4c76-818d-26a222a44de8";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity getVersion index: " + index);
        UMapManager.getInstance().getReader().getMapVersion(mapId, new IUMapCallback<BaseResponse<ReadRequest, Integer>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity getVersion onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, Integer> response) {

                LogUtils.d("UMapManager"," TestActivity getVersion " + " onSuccess: " + (response==null? null:response.getData()));
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity getVersion onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Queries the pallet size for a map id that none of the other queries use, logging the Integer
     * or null.
     */
    private void getPalletSize() {
        String mapId = "fd11fa19a4c64603b00ad6d22d6b62e4-1703072034580-801431";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity getPalletSize index: " + index);
        UMapManager.getInstance().getReader().getPalletSize(mapId,new IUMapCallback<BaseResponse<ReadRequest, Integer>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity  getPalletSize onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, Integer> response) {

                LogUtils.d("UMapManager"," TestActivity  getPalletSize " + " onSuccess: " + (response==null? null:response.getData()));
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," TestActivity  getPalletSize onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Asks the editor's useMap to switch to a fixed map id, the third one doUpload sends; the
     * outcome is only logged, and a null response is logged as null.
     */
    private void setMap() {
        String mapId = "b22b19b2-4314-42c0-a041-0a87e1de8d4f";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity setMap index: " + index);
        UMapManager.getInstance().getEditor().useMap(mapId, new IUMapCallback<BaseResponse>() {

            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity setMap onStart: ");
            }

            @Override
            public void onSuccess(BaseResponse response) {
                LogUtils.d("UMapManager"," TestActivity setMap " + " onSuccess: " + (response==null? null:response.getData()));
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," setMap onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Asks whether a fixed point id lies on a fixed map's road network and logs the Boolean
     * result; every callback also logs the point id.
     */
    private void isPointOnRoadNetwork() {
        String mapId = "23f8544f19be491eafa4bfcbeef677fb-1711165272998-555625";
        String pointId= "a1bdeb75f924498dbe2b464be7238461-1711349530419-497661";
        int index = 0;
        LogUtils.d("UMapManager"," TestActivity isPointOnRoadNetwork index: " + index);
        UMapManager.getInstance().getReader().isPointOnRoadNetwork(mapId, pointId, new IUMapCallback<BaseResponse<ReadRequest, Boolean>>() {
            @Override
            public void onStart() {
                LogUtils.d("UMapManager"," TestActivity isPointOnRoadNetwork onStart: " + "pointId\uFF1A" + pointId);
            }

            @Override
            public void onSuccess(BaseResponse<ReadRequest, Boolean> response) {
                LogUtils.d("UMapManager"," TestActivity isPointOnRoadNetwork " + " onSuccess: " + (response==null? null:response.getData()) +"; pointId" + "\uFF1A" + pointId);
            }

            @Override
            public void onFail(CodeException exception) {
                LogUtils.d("UMapManager"," isPointOnRoadNetwork " + " + pointId\uFF1A" + pointId + "; onFail index: " + index
                        + ";  code : " + exception.getCode() + "; message: " + exception.getMessage());
            }
        });
    }

    /**
     * Recycles the bitmap after super.onDestroy, outside the lock, and leaves both the field and
     * the ImageView pointing at it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        recycleBitmap();
    }
}
