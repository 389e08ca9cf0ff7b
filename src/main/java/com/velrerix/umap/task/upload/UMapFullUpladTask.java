/*
 * Runs the whole cloud-map install on the calling thread. It first works out the local paths from
 * the map id, backs up the existing map folder, copies the downloaded archive into the maps
 * directory and unpacks it. It then upgrades the files, uploads them to the robot and waits for
 * the map service to confirm. Each step takes and returns one UploadResponse, and run stops at the
 * first response that is null or not successful. The paths and hasBak, which calcMapRelatePath and
 * the backup step set, are read by every later step. Failures from the copy step onward restore
 * the backup, and a confirmed upload deletes it.
 */
package com.velrerix.umap.task.upload;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.velrerix.coreservice.robotcontrol.message.ExtraParams;
import com.velrerix.coreservice.robotcontrolsdk.service.map.MapService;
import com.velrerix.delivery.common.exception.CodeException;
import com.velrerix.delivery.common.utils.FileUtils;
import com.velrerix.delivery.common.utils.LogUtils;
import com.velrerix.umap.UMapManager;
import com.velrerix.umap.callback.IUMapProgressCallback;
import com.velrerix.umap.data.MapFileData;
import com.velrerix.umap.data.UMapCode;
import com.velrerix.umap.data.UMapConst;
import com.velrerix.umap.request.UpgradeSingleRequest;
import com.velrerix.umap.request.UploadRequest;
import com.velrerix.umap.response.BaseResponse;
import com.velrerix.umap.response.UploadResponse;
import com.velrerix.umap.task.BaseUMapTask;
import com.velrerix.umap.task.upgrade.UpgradeMapFileTask;
import com.velrerix.umap.utils.MapFileUtils;
import com.velrerix.umap.utils.Md5Utils;
import com.velrerix.umap.utils.UMapCodeUtils;
import com.velrerix.umap.utils.ZipUtils;
import com.ubtrobot.async.DoneCallback;
import com.ubtrobot.async.FailCallback;

import java.io.File;
import java.util.Map;

/**
 * 1、备份本地mapfile
 * 2、拷贝网络下载的mapfile到umap/maps目录下
 * 3、升级mapfile， 升级map和pathline文件 ,并且autofix ids
 * 4、上传mapfile到机器人
 * 5、同步mapZip的MD5到数据库
 */

public class UMapFullUpladTask extends BaseUMapTask<UploadRequest, BaseResponse<UploadRequest, Boolean>> {

    final String TAG = "UMapFullUpladTask";
    IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback;

    /**
     * Monitor shared by the thread blocked in uploadToRobot and the notifyUploadResult callbacks.
     * It guards notifyUploadSuccess, asyncTaskDone and exception.
     */
    Object lock = new Object();
    boolean notifyUploadSuccess;
    boolean asyncTaskDone;
    CodeException exception;

    /**
     * mapZipFilePath, realMapFolder, realMapFolderBak, mapZipFile and httpDownloadFilePath are all
     * assigned by calcMapRelatePath, so they are null until it runs.
     */
    private String mapZipFilePath;
    private File realMapFolder;
    private File realMapFolderBak;
    private File mapZipFile;
    private String httpDownloadFilePath;

    /**
     * True only after this run has copied an existing map folder into the backup, and
     * restoreBakMapFile does nothing while it is false.
     */
    private boolean hasBak;
    /**
     * Created on first upload and kept, so cancel can reach an upload that is in progress.
     */
    UMapFileUploadTask uMapFileUploadTask;

    public UMapFullUpladTask(IUMapProgressCallback<UploadRequest, BaseResponse<UploadRequest, Boolean>> callback) {
        this.callback = callback;
    }

    @Override
    public int getTaskType() {
        return UMapConst.TASK_UPLOAD;
    }

    @Override
    public boolean cancel() {
        // Forwards the cancel to the inner upload before marking this task canceled, and returns
        // true whether or not anything was running.
        if (uMapFileUploadTask != null) {
            uMapFileUploadTask.cancel();
        }
        super.cancel();

        return true;
    }

    @Override
    public UploadResponse run() {

        // Cancellation is checked only here, and a later cancel reaches the work only through the
        // inner upload task.
        if (this.isCanceled()) {
            LogUtils.d("UMapManager",  " " + TAG + " run task canceled");
            return null;
        }
        
        setState(UMapConst.STATE_ING);

        UploadResponse uploadResponse = new UploadResponse();
        uploadResponse.setOriginRequest(request);

        // 开始
        request.setCurrentStep(UMapConst.UPLOAD_STEP.START);



        String mapId = request.getMapId();




        if (TextUtils.isEmpty(mapId)) {
            // 1、检验参数
            uploadResponse.setCode(UMapCode.ERR_PARAM);
            LogUtils.d("UMapManager", " " + TAG + " run mapId is null or empty");
            return uploadResponse;
        }

        // Must run before every other step, because they all read the paths and the hasBak flag
        // that it sets.
        calcMapRelatePath(mapId, request.getCloudDownloadedMapFilePath());


        // 2、备份本地mapFile
        uploadResponse = doBackupLocalMapFile(uploadResponse);
        // The backup step returns the response unchanged when there is no local folder to back up,
        // so a missing folder is not an error.
        if (uploadResponse == null || !uploadResponse.isSuccess()) {

            LogUtils.d("UMapManager", " " + TAG + " run doBackupLocalMapFile is fail");
            return uploadResponse;
        }

        // 3、拷贝网络下载的mapfile到umap/maps目录下
        uploadResponse = copyCloudMapToMapFolder(uploadResponse);
        if (uploadResponse == null || !uploadResponse.isSuccess()) {

            LogUtils.d("UMapManager", " " + TAG + " run copyCloudMapToMapFolder is fail");
            return uploadResponse;
        }

        // 4、解压mapzipFile文件
        uploadResponse = unZipCloudMapFile(uploadResponse);
        if (uploadResponse == null || !uploadResponse.isSuccess()) {

            LogUtils.d("UMapManager", " " + TAG + " run unZipCloudMapFile is fail");
            return uploadResponse;
        }


        // 5、升级mapfile， 升级map和pathline文件 ,并且autofix ids
        uploadResponse = upgradeMapFile(mapId, uploadResponse);

        if (uploadResponse == null || !uploadResponse.isSuccess()) {

            LogUtils.d("UMapManager", " " + TAG + " run upgradeMapFile is fail");
            return uploadResponse;
        }

        // 6、上传mapfile到机器人
        uploadResponse = uploadToRobot(mapId, uploadResponse);
        if (uploadResponse == null || !uploadResponse.isSuccess()) {

            // uploadToRobot has already logged the failure and restored the backup.
            return uploadResponse;
        }

        // 7、同步mapZip的MD5到数据库
        String md5 = uploadResponse.getMapZipMd5();

        // Fallback when the upgrade step reported no MD5: the archive at the path generated for
        // mapId is hashed instead.
        if (TextUtils.isEmpty(md5)) {
            String mapzipfile = MapFileUtils.generateMapZipPath(UMapManager.getInstance().getContext(), mapId);
            md5 = Md5Utils.getFileMD5(mapzipfile, true);
            uploadResponse.setMapZipMd5(md5);
        }

        // Reached only after a confirmed upload, so the observer hears about maps the robot has
        // accepted.
        UMapManager.getInstance().getMapOperateObserver().onMapUploadedToRobot(mapId, md5, request.isByRemoteClient());

        return uploadResponse;

    }


    /**
     * Example: with mapId "abc_map1", the folder is mapsDir/map1, the backup is mapsDir/map1.bak
     * and the archive is mapsDir/map1.tar.gz. httpLocalPathFile must be non-null, because
     * startsWith is called on it.
     */
    private void calcMapRelatePath(String mapId, String httpLocalPathFile) {


        request.setCurrentStep(UMapConst.UPLOAD_STEP.CALC_MAP_PATH);


        Context context = UMapManager.getInstance().getContext();





        final File mapsDir = MapFileUtils.getMapsDir(context);


        String realFileName = mapId;
        if (TextUtils.isEmpty(realFileName)) {
            realFileName = FileUtils.getFileName(httpLocalPathFile, File.separator);
        }

        // Only the text before the first underscore is dropped, so "a_b_c" becomes "b_c", and a
        // name without an underscore is kept whole.
        int preIndex = realFileName.indexOf("_");
        if (preIndex >= 0) {
            realFileName = realFileName.substring(preIndex+1);
        }

        realMapFolder = new File(mapsDir, realFileName);

        realMapFolderBak = new File(mapsDir, realFileName + ".bak");

        hasBak = false;

        // The archive name gets the suffix only once, so "map1.tar.gz" stays as it is.
        if (!realFileName.endsWith(".tar.gz")) {
            realFileName = realFileName + ".tar.gz";
        }

        mapZipFile = new File(mapsDir, realFileName);

        mapZipFilePath = mapZipFile.getAbsolutePath();


        // A path that is not already under <external storage>/DownloadMapFile is taken as relative
        // to that directory. For example, "m.tar.gz" becomes <external
        // storage>/DownloadMapFile/m.tar.gz.
        String httpDownloadDir = new StringBuilder().append(Environment.getExternalStorageDirectory()).append(File.separator).append("DownloadMapFile").toString();
        httpDownloadFilePath = httpLocalPathFile;
        if (!httpDownloadFilePath.startsWith(httpDownloadDir)) {
            httpDownloadFilePath = new StringBuilder().append(httpDownloadDir).append(File.separator).append(httpDownloadFilePath).toString();
            httpDownloadFilePath = FileUtils.fixFileSeparator(httpDownloadFilePath);
        }



    }


    /**
     * Backs up only when the map folder already exists. Otherwise hasBak stays false and the
     * response goes back untouched, which later lets restore skip safely.
     */
    private UploadResponse doBackupLocalMapFile(UploadResponse uploadResponse) {

        request.setCurrentStep(UMapConst.UPLOAD_STEP.BAK_LOCAP_MAP);


        // 1、备份本地目录到bak目录


        if (realMapFolder != null && realMapFolder.exists()) {

            if (!realMapFolderBak.exists()) {
                realMapFolderBak.mkdirs();
            }

            boolean copyBakSuccessful = MapFileUtils.copyFolder(realMapFolder, realMapFolderBak);
            // No restore is needed on this failure, because nothing has been overwritten yet and
            // hasBak is still false.
            if (!copyBakSuccessful) {
                LogUtils.d("UMapManager", "UMapFullUpladTask message: copy and bak fail");
                uploadResponse.setCode(UMapCode.ERR_UPLOAD_BAK);
                uploadResponse.setMessage("backup file fail");
                return uploadResponse;
            } else {
                LogUtils.d("UMapManager", "UMapFullUpladTask message: copy and bak success");
                hasBak = true;
            }

        }

        return uploadResponse;

    }

    private UploadResponse copyCloudMapToMapFolder(UploadResponse uploadResponse) {
        request.setCurrentStep(UMapConst.UPLOAD_STEP.COPY_CLOUD_MAP_FILE);


        // 2、拷贝压缩包
        boolean copySuc = FileUtils.copyFile(httpDownloadFilePath, mapZipFilePath, false);

        // The archive copy may have overwritten the local folder's archive, so the backup is
        // restored.
        if (!copySuc) {

            LogUtils.d("UMapManager", "UMapFullUpladTask message: copy fail");

            uploadResponse.setCode(UMapCode.ERR_UPLOAD_COPY_CLOUD_MAP_FILE);
            uploadResponse.setMessage("copy cloud map file fail");

            this.restoreBakMapFile();

        }

        return uploadResponse;
    }

    private UploadResponse unZipCloudMapFile(UploadResponse uploadResponse) {

        request.setCurrentStep(UMapConst.UPLOAD_STEP.UN_ZIP_CLOUND_MAP);



        // 3、压缩包解压
        boolean unzipSuc = ZipUtils.unTarGz(mapZipFilePath, null);

        // A failed unpack may have left partial files, which is why the backup is copied back.
        if (!unzipSuc) {
            LogUtils.d("UMapManager", "UMapFullUpladTask message: unGz fail");
            uploadResponse.setCode(UMapCode.ERR_UPLOAD_UN_ZIP_CLOUD_MAP_FILE);
            uploadResponse.setMessage("unGz map file fail");

            this.restoreBakMapFile();

        }

        return uploadResponse;
    }


    /**
     * Runs UpgradeMapFileTask synchronously with id auto-fixing on and its own robot upload off,
     * because uploadToRobot does the upload next.
     */
    private UploadResponse upgradeMapFile(String mapId, UploadResponse uploadResponse) {
        // 4、升级地图文件，
        request.setCurrentStep(UMapConst.UPLOAD_STEP.UPGRADE_MAP);



        UpgradeSingleRequest upgradeRequest = new UpgradeSingleRequest.Builder().setMapId(mapId).
                setReadMd5(request.isReadMd5()).setTimeout(UMapConst.Timeout.UPGRADE_SINGLE_FILE).setRetryTimes(UMapConst.RETRY_TIMES).setAutoFixIds(true).setAutoUploadToRobot(false).build();

        upgradeRequest.setMapId(mapId);

        UpgradeMapFileTask task = new UpgradeMapFileTask();
        task.setRequest(upgradeRequest);
        BaseResponse<UpgradeSingleRequest, MapFileData> taskResponse = task.run();

        if (taskResponse == null || !taskResponse.isSuccess()) {


            // The public code is ERR_UPGRADE. The origin code defaults to ERR_UPLOAD_UPGRADE but
            // is replaced by the upgrade task's origin code whenever that task returned a
            // response.
            uploadResponse.setCode(UMapCode.ERR_UPGRADE);

            uploadResponse.setOriginCode(UMapCode.ERR_UPLOAD_UPGRADE);
            uploadResponse.setOriginErrMsg("upgrade cloud map file fail");

            if (taskResponse != null) {
                uploadResponse.setOriginCode(taskResponse.getOriginCode());
            }

            LogUtils.d("UMapManager", " " + TAG + " run read upgrade is fail");
            this.restoreBakMapFile();

            return uploadResponse;
        } else {
            // The MD5 is carried forward so that run can report it without hashing the archive
            // again.
            uploadResponse.setHadAutoUpgraded(taskResponse.isHadAutoUpgraded());
            uploadResponse.setMapZipMd5(taskResponse.getMapZipMd5());
        }
        if (callback != null) {
            // 写死一个进度
            Map<String, String> curStepObj = new ArrayMap<String, String>();
            curStepObj.put("localMapZipFilePath", mapZipFilePath);
            curStepObj.put("httpDownloadFilePath", httpDownloadFilePath);
            // Reports a fixed progress of 0.0 once the upgrade has succeeded.
            callback.onProgressChange(request, 0.0F);
        }

        return uploadResponse;
    }


    /**
     * Uploads through UMapFileUploadTask, then asks MapService to record the result. It blocks for
     * up to UPLOAD_SUCCESS_NOTIFY while waiting for that reply, and keeps or restores the backup
     * depending on the outcome.
     */
    private UploadResponse uploadToRobot(String mapId, UploadResponse uploadResponse) {
        request.setCurrentStep(UMapConst.UPLOAD_STEP.UPLOAD_ING);


        if (uMapFileUploadTask == null) {
            uMapFileUploadTask = new UMapFileUploadTask(this.callback);
        }

        // 执行上传
        uMapFileUploadTask.setRequest(request);
        UploadResponse uploadTaskResponse = uMapFileUploadTask.run();


        if (uploadTaskResponse != null && uploadTaskResponse.isSuccess()) {

            ExtraParams extraParams = new ExtraParams().conflictStategy(1).fixConflictTimeout(-2L).ignoreConflictFail(false);

            // Reset before the request starts, so a flag left by an earlier run is not mistaken
            // for this reply.
            asyncTaskDone = false;
            MapService.Companion.get().notifyUploadResult(request.getOwnerId(), mapId, request.isUsingMap(), extraParams)
                    .done(new DoneCallback<Boolean>() {
                @Override
                public void onDone(Boolean b) {

                    synchronized (lock) {

                        // Runs on the promise's callback thread. Writing under lock and then
                        // calling notifyAll wakes the thread waiting below.
                        notifyUploadSuccess = b;
                        asyncTaskDone = true;
                        lock.notifyAll();
                    }
                }
            }).fail(new FailCallback<CodeException>() {
                @Override
                public void onFail(CodeException e) {

                    synchronized (lock) {
                        notifyUploadSuccess = false;
                        // Kept so that convertCodeByTcp can map the service's error onto the
                        // response code.
                        exception = e;
                        asyncTaskDone = true;
                        lock.notifyAll();
                    }
                }
            }).timeout(UMapConst.Timeout.UPLOAD_SUCCESS_NOTIFY).start();


            //等待结果返回

            long timeout = UMapConst.Timeout.UPLOAD_SUCCESS_NOTIFY;


            // The callbacks need this same monitor, so they can only store a result before this
            // block starts or while wait has released the lock.
            synchronized (lock) {


                long startWaitTime = System.currentTimeMillis();
                try {
                    // the reply may already have arrived before this thread started waiting, and a
                    // wakeup without it waits out the rest of the timeout
                    long left;
                    // Example: with a timeout of 10000 ms, a wakeup at 4000 ms without a reply
                    // leaves 6000 ms, and the loop waits again. After 10000 ms it exits with
                    // asyncTaskDone still false.
                    while (!asyncTaskDone && (left = timeout - (System.currentTimeMillis() - startWaitTime)) > 0) {
                        lock.wait(left);
                    }

                } catch (InterruptedException e) {

                    LogUtils.d("UMapManager", " " + TAG + " run wait InterruptedException: " + e.getMessage());
                    uploadResponse.setCode(UMapCode.ERR_FTP_UPLOAD);

                    this.restoreBakMapFile();

                    return uploadResponse;
                }

                // A false flag covers both a missing reply and a failed or false one. Elapsed time
                // tells them apart: TIMEOUT after the full wait, otherwise ERR_FTP_UPLOAD refined
                // by the stored exception.
                if (!notifyUploadSuccess) {

                    this.restoreBakMapFile();

                    //等待超时
                    if (System.currentTimeMillis() - startWaitTime >= timeout) {
                        uploadResponse.setCode(UMapCode.TIMEOUT);
                        LogUtils.d("UMapManager", " " + TAG + " run getDownloadInfo timeout");
                        return uploadResponse;
                    }
                    LogUtils.d("UMapManager", " " + TAG + " run upload success, but notify robot upload fail 2222");

                    uploadResponse.setCode(UMapCode.ERR_FTP_UPLOAD);

                    UMapCodeUtils.convertCodeByTcp(uploadResponse, exception);

                    return uploadResponse;
                }
                LogUtils.d("UMapManager", " " + TAG + " run upload success notify success 2222");

            }

            // remove bak file
            this.deleteBakMapFile();

            uploadResponse.setCode(UMapCode.SUCCESS);
            return uploadResponse;

        } else {

            LogUtils.d("UMapManager", " " + TAG + " run mapId uplaod fail");


            // No response, as after a cancel, counts as an upload failure.
            uploadResponse.setCode(uploadTaskResponse == null ? UMapCode.ERR_FTP_UPLOAD : uploadTaskResponse.getCode());
            // The inner task's message and origin details are copied across, so the caller sees
            // why the upload failed.
            if (uploadTaskResponse != null) {
                uploadResponse.setMessage(uploadTaskResponse.getMessage());
                uploadResponse.setOriginCode(uploadTaskResponse.getOriginCode());
                uploadResponse.setOriginErrMsg(uploadTaskResponse.getOriginErrMsg());
            }

            this.restoreBakMapFile();
        }

        return uploadResponse;
    }



    /**
     * Copies the backup back over the map folder. Both folders must exist for this, and the backup
     * is deleted only if the copy succeeds. When the copy fails, the backup is kept for a later
     * attempt.
     */
    private void restoreBakMapFile() {
        if (hasBak) {

            if (realMapFolderBak == null || !realMapFolderBak.exists()) {
                LogUtils.d("UMapManager", " " + TAG + " message: restore bak fail: bak file not exists");

                return;
            }


            if (realMapFolder == null || !realMapFolder.exists()) {
                LogUtils.d("UMapManager", " " + TAG + " message: restore bak fail: target file not exists");

                return;
            }

            boolean copyBakSuccessful = MapFileUtils.copyFolder(realMapFolderBak, realMapFolder);
            if (copyBakSuccessful) {
                deleteBakMapFile();
            } else {
                LogUtils.d("UMapManager", " " + TAG + " message: restore bak fail");
            }
        }
    }

    /**
     * Deleting a backup that is already gone is only logged, so calling this twice is harmless.
     */
    private void deleteBakMapFile() {
        if (realMapFolderBak == null || !realMapFolderBak.exists()) {
            LogUtils.d("UMapManager", " " + TAG + " message: deletebakMapFile bak file not exists");
        } else {
            FileUtils.deleteFile(realMapFolderBak);
        }
    }

}
