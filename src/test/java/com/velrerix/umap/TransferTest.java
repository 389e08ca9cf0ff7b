/*
 * Drives UMapManager's map transfers end to end against MapService and its FTP server. It covers
 * plain, task and folder uploads, full uploads from DownloadMapFile, downloads, and a read that
 * fetches a missing map. It also covers the codes reported for a missing robot map, a wrong FTP
 * port and an archive the robot cannot find. Each request reports into a Result: ok() gives the
 * success response, while error holds the failure after await(). robot() unwraps the value of a
 * MapService call.
 */
package com.velrerix.umap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.velrerix.coreservice.robotcontrolsdk.service.map.MapService;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.umap.data.Point;
import com.velrerix.umap.ftp.FtpClientImpl;
import com.velrerix.umap.ftp.FtpRequest;
import com.velrerix.umap.request.DownloadRequest;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.Md5Utils;
import com.velrerix.umap.utils.ZipUtils;

import org.apache.commons.net.ftp.FTPClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies the Android classes used here, such as Environment, on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends MapTestSupport {

    /**
     * Collects listener events as strings such as "uploaded:<mapId>:false". Only the first upload
     * case registers it.
     */
    private final Heard heard = new Heard();

    @After
    public void forget() {
        // UMapManager is a shared singleton, so a listener added in one case would otherwise still
        // hear events in the next.
        UMapManager.getInstance().clearMapOperateListener();
    }

    /**
     * Uploads mapId with owner 1 and true as the third argument, and returns the success response.
     * Download and read cases use it to put the map on the robot first.
     */
    private BaseResponse<?, ?> upload(String mapId) {
        Result<BaseResponse<?, ?>> result = new Result<>();
        UMapManager.getInstance().getUploader().uploadMapToRobot(mapId, 1, true, result);
        return result.ok();
    }

    /**
     * Deletes both the unpacked map folder and its .tar.gz archive, so a later read or download
     * has nothing local to fall back on.
     */
    private void removeLocal(String mapId) {
        File maps = MapFileUtils.getMapsDir(app);
        FileUtils.deleteFile(new File(maps, mapId));
        FileUtils.deleteFile(new File(maps, mapId + ".tar.gz"));
    }

    @Test
    public void uploadSendsTheArchiveAndTellsTheRobot() throws Exception {
        installSampleMap();
        UMapManager.getInstance().addMapOperateListener(heard);
        Result<BaseResponse<?, ?>> result = new Result<>();
        UMapManager.getInstance().getUploader().uploadMapToRobot(MAP_ID, 1, true, result);
        BaseResponse<?, ?> response = result.ok();
        // The archive left in the local maps folder is the one that was sent, so the response must
        // carry its MD5.
        File archive = new File(MapFileUtils.getMapsDir(app), MAP_ID + ".tar.gz");
        assertEquals(Md5Utils.getFileMD5(archive, true), response.getMapZipMd5());
        // At least one progress callback must have arrived during the transfer.
        assertFalse(result.progress.isEmpty());
        assertTrue(heard.events.contains("uploaded:" + MAP_ID + ":false"));
        // MapService changes its current map only in setMap or in notifyUploadResult with
        // usingMap, so this shows the upload asked for the map to be used.
        assertEquals(MAP_ID, robot(MapService.Companion.get().getMap(null)));
        assertTrue(Arrays.asList(robot(MapService.Companion.get().getMapList(null))).contains(MAP_ID));
    }

    @Test
    public void newUploadTaskRunsWhenExecuted() throws Exception {
        installSampleMap();
        Result<BaseResponse<?, ?>> result = new Result<>();
        // The request is built by hand with a 300000 ms timeout, and the task is then run with
        // execute().
        UploadRequest request = new UploadRequest.Builder().setMapId(MAP_ID).setOwnerId(1).setTimeout(300000L).build();
        UMapManager.getInstance().getUploader().newUploadMapToRobotTask(request, result).execute();
        result.ok();
        assertTrue(Arrays.asList(robot(MapService.Companion.get().getMapList(null))).contains(MAP_ID));
    }

    @Test
    public void uploadOfAFolderSendsEachFile() throws Exception {
        installSampleMap();
        File maps = MapFileUtils.getMapsDir(app);
        // Packs the installed map into <maps>/MAP_ID.tar.gz, then copies that archive into outbox
        // under two map ids with the same content.
        ZipUtils.tarGz(new File(maps, MAP_ID).getAbsolutePath(), null);
        for (String mapId : new String[]{MAP_ID, "second-map"}) {
            FileUtils.copyFile(new File(maps, MAP_ID + ".tar.gz").getAbsolutePath(), new File(maps, "outbox/" + mapId + ".tar.gz").getAbsolutePath(), false);
        }
        // Removing the local map leaves the outbox copies as the only archives the upload can
        // send.
        removeLocal(MAP_ID);
        Result<BaseResponse<?, ?>> result = new Result<>();
        UploadRequest request = new UploadRequest.Builder().setMapId(MAP_ID).setOwnerId(1).setLoadFileName("outbox").setTimeout(300000L).build();
        UMapManager.getInstance().getUploader().newUploadMapToRobotTask(request, result).execute();
        result.ok();
        // The robot lists ids as archive file names without .tar.gz, so both copies must appear as
        // MAP_ID and second-map.
        assertTrue(Arrays.asList(robot(MapService.Companion.get().getMapList(null))).containsAll(Arrays.asList(MAP_ID, "second-map")));
    }

    @Test
    public void ftpClientClosesItsConnectionsAndMakesFoldersFromTheRoot() throws Throwable {
        // MapService creates its FTP user from the name and password of a default FtpRequest, so a
        // request with no settings must log in.
        FtpClientImpl ftp = new FtpClientImpl();
        assertTrue(ftp.connect(new FtpRequest.Builder().build()));
        // A nested folder is created, then one on another branch. The final working directory
        // /home/c shows the second call started from the root, not from /home/linaro/a/b.
        assertTrue(ftp.createRemoteDirectory("/home/linaro/a/b", null, null));
        assertTrue(ftp.createRemoteDirectory("/home/c", null, null));
        // The underlying FTPClient is kept before disconnect so its state can still be checked
        // afterwards.
        FTPClient connection = ftp.getFtpClient();
        assertEquals("/home/c", connection.printWorkingDirectory());
        ftp.disconnect();
        assertFalse(connection.isConnected());

        // A wrong password must make connect return false and leave the client unconnected.
        assertFalse(ftp.connect(new FtpRequest.Builder().setPassword("wrong").build()));
        assertFalse(ftp.isConnected());
    }

    @Test
    public void downloadBringsTheRobotsArchiveAndUnpacksIt() {
        installSampleMap();
        // Puts the map on the robot, then deletes the local copy so the download has to rebuild
        // it.
        upload(MAP_ID);
        removeLocal(MAP_ID);
        Result<BaseResponse<?, ?>> result = new Result<>();
        UMapManager.getInstance().getDownloader().downloadFromRobot(MAP_ID, result);
        result.ok();
        // Unpacking is confirmed by map.umap inside the map folder.
        assertTrue(new File(MapFileUtils.getMapsDir(app), MAP_ID + "/map.umap").isFile());

        // Second round: the task form with auto-unzip, against the same archive still held by the
        // robot.
        removeLocal(MAP_ID);
        Result<BaseResponse<?, ?>> task = new Result<>();
        DownloadRequest request = new DownloadRequest.Builder().setMapId(MAP_ID).setTimeout(300000L).setAutoUnZip(true).build();
        UMapManager.getInstance().getDownloader().newDownloadMapFromRobotTask(request, task).execute();
        task.ok();
        assertTrue(new File(MapFileUtils.getMapsDir(app), MAP_ID + "/map.umap").isFile());
    }

    @Test
    public void readOfAMissingMapFetchesItFromTheRobot() {
        installSampleMap();
        upload(MAP_ID);
        removeLocal(MAP_ID);
        Result<BaseResponse<?, List<Point>>> result = new Result<>();
        UMapManager.getInstance().getReader().getPoints(MAP_ID, result);
        // The read must fetch and unpack the map from the robot, and the sample map is expected to
        // give 4 points.
        assertEquals(4, result.ok().getData().size());
    }

    @Test
    public void fullUploadSendsTheCloudArchive() throws Exception {
        installSampleMap();
        upload(MAP_ID);
        File archive = new File(MapFileUtils.getMapsDir(app), MAP_ID + ".tar.gz");
        // Copies the uploaded archive into DownloadMapFile on external storage and deletes it from
        // the robot. Only this copy can then bring the map back.
        File cloud = new File(Environment.getExternalStorageDirectory(), "DownloadMapFile/" + MAP_ID + ".tar.gz");
        FileUtils.copyFile(archive.getAbsolutePath(), cloud.getAbsolutePath(), false);
        robot(MapService.Companion.get().deleteLogicMap(MAP_ID));

        Result<BaseResponse<?, ?>> result = new Result<>();
        UMapManager.getInstance().getUploader().fullUploadToRobot(MAP_ID, 1, false, MAP_ID + ".tar.gz", result);
        result.ok();
        assertTrue(Arrays.asList(robot(MapService.Companion.get().getMapList(null))).contains(MAP_ID));
        // No MAP_ID.bak may be left in the maps folder once the full upload ends.
        assertFalse(new File(MapFileUtils.getMapsDir(app), MAP_ID + ".bak").exists());
    }

    @Test
    public void downloadOfAMapTheRobotLacksFails() {
        Result<BaseResponse<?, ?>> result = new Result<>();
        // MapService's getDownloadInfo throws CodeException 3 for an archive it lacks. The
        // downloader must report this case as 2003.
        UMapManager.getInstance().getDownloader().downloadFromRobot("no-such-map", result);
        result.await();
        assertEquals(2003, result.error.getCode());
    }

    @Test
    public void uploadWithTheFtpServerDownFailsToConnect() {
        installSampleMap();
        // The saved port is restored in finally, so later cases reach the FTP server again.
        String port = System.getProperty("umap.ftp.port");
        System.setProperty("umap.ftp.port", "1");
        try {
            Result<BaseResponse<?, ?>> result = new Result<>();
            UMapManager.getInstance().getUploader().uploadMapToRobot(MAP_ID, 1, false, result);
            result.await();
            assertEquals(2001, result.error.getCode());
        } finally {
            System.setProperty("umap.ftp.port", port);
        }
    }

    @Test
    public void uploadFailsWhenTheRobotDoesNotFindTheArchive() throws Exception {
        installSampleMap();
        // An archive sent to /home/linaro lands outside /home/linaro/ftpDownload, the only folder
        // notifyUploadResult checks. After the delete, that call answers false, and the uploader
        // must report 2002.
        robot(MapService.Companion.get().deleteLogicMap(MAP_ID));
        Result<BaseResponse<?, ?>> result = new Result<>();
        UploadRequest request = new UploadRequest.Builder().setMapId(MAP_ID).setOwnerId(1)
                .setRemoteFileDir("/home/linaro").setTimeout(300000L).build();
        UMapManager.getInstance().getUploader().newUploadMapToRobotTask(request, result).execute();
        result.await();
        assertEquals(2002, result.error.getCode());
    }
}
